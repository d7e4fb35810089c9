/*
 * Stand-in for Apache Cordova's SystemWebView: the Android WebView of the system engine. As in the
 * customised Cordova, its client is reachable from a subclass.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;

public class SystemWebView extends android.webkit.WebView implements CordovaWebViewEngine.EngineView {
    protected SystemWebViewClient viewClient;
    private SystemWebViewEngine parentEngine;

    public SystemWebView(Context context) {
        super(context);
    }

    /**
     * No SystemWebChromeClient is set here, while Cordova's init also installs one when none is
     * set.
     */
    void init(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
        if (viewClient == null) {
            setWebViewClient(new SystemWebViewClient(parentEngine));
        }
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return parentEngine != null ? parentEngine.getCordovaWebView() : null;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        if (client instanceof SystemWebViewClient) {
            viewClient = (SystemWebViewClient) client;
        }
        super.setWebViewClient(client);
    }
}
