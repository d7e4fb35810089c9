/*
 * Declares the web view events that the handler's second plugin list receives, one method each,
 * all reporting whether the event goes on; MXPWebViewPlugin pairs it with the base class's
 * defaults, which return true.
 */
package com.solvador.nativeapi.webview;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.command.MXPBaseActivity;

/**
 * Native plugin hooks of the web views. Returning false stops the handler from handing the event
 * to the plugins after this one; for a link it also keeps the web view from loading it.
 */
public interface MXPWebViewPluginIF {
    boolean onWebViewCreate(MXPBaseActivity activity, WebView[] webViews, WebViewClient[] webViewClients, WebChromeClient[] webChromeClients);

    boolean onPageLoadingStart(MXPBaseActivity activity, WebView webView, String url, Bitmap favicon);

    boolean onPageLoadingFinish(MXPBaseActivity activity, WebView webView, String url);

    /**
     * errorCode and description arrive with the url that failed, so a plugin can react to that one
     * page's failure.
     */
    boolean onPageLoadingError(MXPBaseActivity activity, WebView webView, int errorCode, String description, String failingUrl);

    boolean onPageLink(MXPBaseActivity activity, WebView webView, String url);
}
