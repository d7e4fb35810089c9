/*
 * Stand-in for Apache Cordova's CordovaPlugin, written from this project's callers. It keeps the
 * customised Cordova's six-argument onRequestPermissionsResult, which the permission relay of
 * com.solvador.api.MxpActivity replays a parked call through.
 */
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaWebView webView;
    public CordovaInterface cordova;

    /**
     * Unlike Cordova's privateInitialize, which also takes the service name and the preferences
     * and keeps them, this one keeps only cordova and webView before it calls initialize.
     */
    public final void privateInitialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
        initialize(cordova, webView);
    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }

    /** The customised Cordova's relay of a permission answer to the call that was waiting for it. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext) {
    }
}
