/*
 * Stand-in for the old Cordova plugin base (org.apache.cordova.api.Plugin), written from its one
 * subclass, com.solvador.api.Plugin: execute returns a PluginResult for a string callback id, and the
 * result reaches the page through the web view.
 */
package org.apache.cordova.api;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public abstract class Plugin extends CordovaPlugin {

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        PluginResult result = execute(action, args, callbackContext.getCallbackId());
        if (result != null) {
            callbackContext.sendPluginResult(result);
        }
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        setContext(cordova);
        setView(webView);
    }

    public void setContext(CordovaInterface ctx) {
        this.cordova = ctx;
    }

    public void setView(CordovaWebView webView) {
        this.webView = webView;
    }

    public void sendJavascript(String statement) {
        webView.sendJavascript(statement);
    }

    public void sendPluginResult(PluginResult pluginResult, String callbackId) {
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success(PluginResult pluginResult, String callbackId) {
        webView.sendJavascript(pluginResult.toSuccessCallbackString(callbackId));
    }

    public void error(PluginResult pluginResult, String callbackId) {
        webView.sendJavascript(pluginResult.toErrorCallbackString(callbackId));
    }

    /** The old plugin's relay of a permission answer to the call that was waiting for it. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, String callbackId) {
    }

    public Boolean shouldAllowBridgeAccess(String url) {
        return false;
    }
}
