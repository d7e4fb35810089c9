/*
 * Process-wide lock flag, set to true by LockManager's timer.
 */
package com.solvador.command.lock;

/**
 * Whether the app is locked now.
 */
public final class LockSettings {
    public static boolean locked;

    private LockSettings() {
    }
}
