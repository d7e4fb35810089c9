/*
 * Stand-in for the bridge between the page and Apache Cordova's plugins: the page's cordova.exec calls
 * exec(service, action, callbackId, argsJson) on this object, and the plugin manager runs the call.
 */
package org.apache.cordova;

import android.webkit.JavascriptInterface;

public class CordovaBridge {
    /** The name under which the page finds this object. */
    public static final String NAME = "_cordovaNative";

    private final PluginManager pluginManager;

    public CordovaBridge(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @JavascriptInterface
    public String exec(String service, String action, String callbackId, String argsJson) {
        // Checks no bridge secret and returns no queued messages, unlike Cordova's bridge.
        pluginManager.exec(service, action, callbackId, argsJson);
        return "";
    }
}
