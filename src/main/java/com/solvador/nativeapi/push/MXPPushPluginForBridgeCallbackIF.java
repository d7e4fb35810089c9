/*
 * One method reports success or failure together with the callbackId of the request it answers.
 */
package com.solvador.nativeapi.push;

/**
 * Receives the outcome of an asynchronous push request made for the page.
 */
public interface MXPPushPluginForBridgeCallbackIF {
    void sendResult(boolean result, String callbackId);
}
