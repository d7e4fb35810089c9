/*
 * Stand-in for Apache Cordova's SystemWebViewEngine: shows pages in a SystemWebView and gives the page
 * the bridge object through which it calls plugins.
 */
package org.apache.cordova.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;

public class SystemWebViewEngine implements CordovaWebViewEngine {
    protected final SystemWebView webView;
    protected CordovaWebView parentWebView;
    protected PluginManager pluginManager;

    public SystemWebViewEngine(Context context, CordovaPreferences preferences) {
        this(new SystemWebView(context), preferences);
    }

    public SystemWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
        this.webView = webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager) {
        this.parentWebView = parentWebView;
        this.pluginManager = pluginManager;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        webView.init(this);
        // The bridge object is a CordovaBridge made from the plugin manager alone, while Cordova's
        // engine exposes a SystemExposedJsApi wrapping a CordovaBridge that also holds the
        // native-to-JS message queue.
        webView.addJavascriptInterface(new CordovaBridge(pluginManager), CordovaBridge.NAME);
    }

    public CordovaWebView getCordovaWebView() {
        return parentWebView;
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url, boolean clearNavigationStack) {
        webView.loadUrl(url);
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        webView.destroy();
    }

    @Override
    public void evaluateJavascript(String js) {
        webView.evaluateJavascript(js, null);
    }
}
