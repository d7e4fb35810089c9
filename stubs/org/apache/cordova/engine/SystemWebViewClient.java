/*
 * Stand-in for Apache Cordova's SystemWebViewClient: reports a failed load to the activity as the
 * "onReceivedError" message.
 */
package org.apache.cordova.engine;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only load errors reach the activity, while Cordova's client also posts onPageStarted and
 * onPageFinished messages.
 */
public class SystemWebViewClient extends WebViewClient {
    protected final SystemWebViewEngine parentEngine;

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (parentEngine.pluginManager == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("errorCode", errorCode);
            data.put("description", description);
            data.put("url", failingUrl);
            parentEngine.pluginManager.postMessage("onReceivedError", data);
        } catch (JSONException e) {
            // not reached: the keys are plain strings
        }
    }
}
