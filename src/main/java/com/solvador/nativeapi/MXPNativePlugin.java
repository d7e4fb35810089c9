/*
 * Gives every native plugin hook a default that does nothing and returns true, so a subclass
 * overrides only the events it handles and the handler keeps passing the rest along. The hooks
 * cover the application, its activities and the web views, and subclasses reach Android through
 * the context field.
 */
package com.solvador.nativeapi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.command.MXPBaseActivity;

/**
 * Base of the native plugins: every hook of the application, activity and web view lets the event
 * go on to the next plugin.
 */
public abstract class MXPNativePlugin {
    /**
     * Null until setContext is called; the handler sets it on the built-in plugins it creates.
     */
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean onApplicationCreate(Application application) {
        return true;
    }

    public boolean onMemoryLow(Application application) {
        return true;
    }

    public boolean onConfigurationChange(Application application, Configuration newConfig) {
        return true;
    }

    public boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState) {
        return true;
    }

    public boolean onAppIntent(MXPBaseActivity activity, Intent intent) {
        return true;
    }

    public boolean onAppOrientationChange(MXPBaseActivity activity, Configuration newConfig) {
        return true;
    }

    public boolean onAppDestroy(MXPBaseActivity activity) {
        return true;
    }

    public boolean onAppForeground(MXPBaseActivity activity) {
        return true;
    }

    public boolean onAppBackground(MXPBaseActivity activity) {
        return true;
    }

    public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent intent) {
        return true;
    }

    /**
     * The handler passes the same three arrays to each plugin in turn, so any entry a plugin
     * changes is what the later plugins see.
     */
    public boolean onWebViewCreate(MXPBaseActivity activity, WebView[] webViews, WebViewClient[] webViewClients, WebChromeClient[] webChromeClients) {
        return true;
    }

    /**
     * favicon may be null, as WebViewClient.onPageStarted allows.
     */
    public boolean onPageLoadingStart(MXPBaseActivity activity, WebView webView, String url, Bitmap favicon) {
        return true;
    }

    public boolean onPageLoadingFinish(MXPBaseActivity activity, WebView webView, String url) {
        return true;
    }

    public boolean onPageLoadingError(MXPBaseActivity activity, WebView webView, int errorCode, String description, String failingUrl) {
        return true;
    }

    public boolean onPageLink(MXPBaseActivity activity, WebView webView, String url) {
        return true;
    }
}
