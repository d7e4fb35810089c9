/*
 * Pair of callbacks through which the resource updater reports its outcome.
 */
package com.solvador.command.resourceUpdate;

/**
 * Receives the end of a resource update: 0 on success, else the error code.
 */
public interface ResourceUpdateIF {
    void sendSuccessCallback(int code);

    void sendFailCallback(int code);
}
