/*
 * Stand-in for Apache Cordova's CordovaWebViewEngine: the view that shows pages for a CordovaWebView.
 */
package org.apache.cordova;

import android.view.View;

public interface CordovaWebViewEngine {
    void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager);

    CordovaWebView getCordovaWebView();

    View getView();

    void loadUrl(String url, boolean clearNavigationStack);

    void stopLoading();

    String getUrl();

    void clearCache();

    void clearHistory();

    boolean canGoBack();

    boolean goBack();

    void setPaused(boolean value);

    void destroy();

    void evaluateJavascript(String js);

    /** The view of an engine knows the CordovaWebView it belongs to. */
    interface EngineView {
        CordovaWebView getCordovaWebView();
    }
}
