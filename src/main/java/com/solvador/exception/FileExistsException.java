/*
 * Checked exception that carries only a message naming the file that remains.
 */
package com.solvador.exception;

/**
 * A file that should be gone is still there.
 */
public class FileExistsException extends Exception {

    public FileExistsException(String message) {
        super(message);
    }
}
