/*
 * Stand-in for Apache Cordova's CordovaWebViewEngine: the view that shows pages for a CordovaWebView.
 */
package org.apache.cordova;

import android.view.View;

public interface CordovaWebViewEngine {
    void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager);

    View getView();

    void loadUrl(String url, boolean clearNavigationStack);

    boolean canGoBack();

    boolean goBack();

    void destroy();

    void evaluateJavascript(String js);

    /** The view of an engine knows the CordovaWebView it belongs to. */
    interface EngineView {
        CordovaWebView getCordovaWebView();
    }
}
