/*
 * Chrome client bound to an MXPSystemWebViewEngine; all behaviour comes from Cordova's
 * SystemWebChromeClient.
 */
package com.solvador.command;

import com.solvador.api.MXPSystemWebViewEngine;

import org.apache.cordova.engine.SystemWebChromeClient;

/**
 * The chrome client of the engine's web views.
 */
public class MXPSystemChromeClient extends SystemWebChromeClient {

    public MXPSystemChromeClient(MXPSystemWebViewEngine parentEngine) {
        super(parentEngine);
    }
}
