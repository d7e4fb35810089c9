/*
 * Checked exception that either carries a message of its own or wraps an underlying failure as its
 * cause.
 */
package com.solvador.exception;

/**
 * A checked failure of an engine module, with its message or cause.
 */
public class MXPCreCommonException extends Exception {

    public MXPCreCommonException(String message) {
        super(message);
    }

    public MXPCreCommonException(Throwable cause) {
        super(cause);
    }
}
