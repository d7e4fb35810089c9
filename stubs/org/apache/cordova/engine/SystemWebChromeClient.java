/*
 * Stand-in for Apache Cordova's SystemWebChromeClient: the chrome client of the system engine.
 */
package org.apache.cordova.engine;

import android.webkit.WebChromeClient;

public class SystemWebChromeClient extends WebChromeClient {

    /**
     * The engine is dropped here, while Cordova's keeps it.
     */
    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
    }
}
