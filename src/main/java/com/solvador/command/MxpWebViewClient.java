/*
 * Extends Cordova's SystemWebViewClient so that page lifecycle events reach the app's native
 * plugin handler for the owning activity. The constructor takes the activity from the engine, and
 * each callback passes it on. A link navigation is first offered to the plugin handler; when the
 * handler lets it through, the web view's url allow check is bypassed while Cordova makes its own
 * decision.
 */
package com.solvador.command;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.solvador.MXPApplication;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.log.LogUtil;
import com.solvador.log.profile.ProfileUtil;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * WebViewClient Override class
 *
 */
public class MxpWebViewClient extends SystemWebViewClient {
    private MXPBaseActivity activity;
    private String lastUrl;

    /**
     * constructor
     *
     * @param parentEngine web view engine, supplies the activity when it is an {@link MXPSystemWebViewEngine}
     */
    public MxpWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);

        if (parentEngine instanceof MXPSystemWebViewEngine) {
            // activity stays null when the engine is not an MXPSystemWebViewEngine, and the
            // callbacks then pass null to getNativePluginHandler.
            activity = (MXPBaseActivity) ((MXPSystemWebViewEngine) parentEngine).getMxpActivity();
        }
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        MXPApplication.getNativePluginHandler(activity).onPageLoadingStart(activity, view, url, favicon);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // The profile is skipped for about:blank; a null url throws here.
        if (!url.equals("about:blank")) {
            ProfileUtil.useProfile(view);
        }

        super.onPageFinished(view, url);

        MXPApplication.getNativePluginHandler(activity).onPageLoadingFinish(activity, view, url);
    }

    /**
     * With the same signature as WebViewClient.doUpdateVisitedHistory, this empty body takes the
     * place of any inherited handling.
     */
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

    }

    @Override
    public void onLoadResource(WebView view, String url) {
        LogUtil.log("MXPWebViewClient", "Engine : onLoadResource [ url = " + url  + " ]");
        super.onLoadResource(view, url);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // super is not called, so the error goes only to the plugin handler and not to Cordova's
        // own error handling.
        MXPApplication.getNativePluginHandler(activity).onPageLoadingError(activity, view, errorCode, description, failingUrl);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // If onPageLink returns false, the load is cancelled by reporting it as handled. If it
        // returns true, forceAllowLoad is set on the current thread, so MXPWebView.isAllowedUrl
        // accepts the url while the parent decides, and the flag is cleared afterwards.
        if (MXPApplication.getNativePluginHandler(activity).onPageLink(activity, view, url)) {
            ((MXPWebView) view).setForceAllowLoad(true);
            boolean result = super.shouldOverrideUrlLoading(view, url);
            ((MXPWebView) view).setForceAllowLoad(false);
            return result;
        } else {
            return true;
        }
    }
}
