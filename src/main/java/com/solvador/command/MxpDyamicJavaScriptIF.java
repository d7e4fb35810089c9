/*
 * Callback that receives the MxpBaseDelegator running it.
 */
package com.solvador.command;

/**
 * Script work queued on the delegator, run after a page has loaded.
 */
public interface MxpDyamicJavaScriptIF {
    void execute(MxpBaseDelegator owner);
}
