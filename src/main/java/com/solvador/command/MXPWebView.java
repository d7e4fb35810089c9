/*
 * Extends Cordova's SystemWebView with app-specific key handling, debug-only zoom and a url allow
 * check. In debuggable builds it turns on pinch zoom but keeps the zoom buttons hidden; on very
 * old platforms it does this through the hidden zoom button controller. Key events go first to the
 * native plugin handler, and key presses are swallowed while a loading indicator is set to block
 * them. isAllowedUrl asks UrlAllowPolicy unless the calling thread has set forceAllowLoad, which
 * MxpWebViewClient does around a link load. Javascript is sent through the Cordova web view, with
 * a javascript: prefix added when missing.
 */
package com.solvador.command;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.solvador.MXPApplication;
import com.solvador.command.loading.LoadingState;
import com.solvador.command.multiwebview.MultiWebViewClient;
import com.solvador.command.policy.UrlAllowPolicy;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;

import java.lang.reflect.Method;

public class MXPWebView extends SystemWebView {
    private String url;
    /**
     * This is a per-thread switch that makes isAllowedUrl accept any url. It is false on a thread
     * that never set it.
     */
    private ThreadLocal<Boolean> forceAllowLoad = new ThreadLocal<Boolean>();

    private boolean zoomControlsEnabled;
    private ZoomButtonsController zoomButtons;

    public MXPWebView(Context context) {
        super(context);
        // This sets the switch only for the thread that builds the view; any other thread reads
        // null, which isAllowedUrl treats as false.
        forceAllowLoad.set(false);

        // Zoom is enabled only when the app carries FLAG_DEBUGGABLE.
        zoomControlsEnabled = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (zoomControlsEnabled) {
            getSettings().setBuiltInZoomControls(true);
            // From API 11 on, the built-in gestures stay while the on-screen buttons are hidden;
            // earlier versions lack that setting, so the button controller is fetched by
            // reflection and hidden on each touch instead.
            if (Build.VERSION.SDK_INT >= 11) {
                getSettings().setDisplayZoomControls(false);
            } else {
                try {
                    Method m = this.getClass().getMethod("getZoomButtonsController");
                    zoomButtons = (ZoomButtonsController) m.invoke(this);
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log("MXPWebView", e);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        // The buttons are hidden after the default touch handling on every touch, so they never
        // stay visible.
        if (zoomControlsEnabled && zoomButtons != null) {
            zoomButtons.setVisible(false);
            zoomButtons.getZoomControls().setVisibility(GONE);
        }
        return result;
    }

    /**
     * A leading "javascript:" is kept; otherwise it is added, so "alert(1)" is sent as
     * "javascript:alert(1)". A null script throws NullPointerException.
     */
    public final void evaluateJavascript(String script) {
        if (script.startsWith("javascript:")) {
            getCordovaWebView().sendJavascript(script);
        } else {
            getCordovaWebView().sendJavascript("javascript:" + script);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While loading is shown and the key handler setting is off, every key press is consumed
        // here, and neither the plugin handler nor the view sees it.
        if (MxpBaseProperties.loadingEnable && !MxpBaseProperties.loadingEnableKeyHandler && LoadingState.isLoading()) {
            return true;
        }

        // If the plugin handler returns true, default handling goes ahead; if it returns false,
        // the key is consumed. The cast requires the view's context to be an MXPBaseActivity.
        if (MXPApplication.getNativePluginHandler(super.getContext()).onKeyDown((MXPBaseActivity) super.getContext(), keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    public final void setForceAllowLoad(boolean forceAllowLoad) {
        this.forceAllowLoad.set(forceAllowLoad);
    }

    public final boolean isAllowedUrl(String url) {
        // Boolean.TRUE.equals treats an unset value (null) as false.
        return Boolean.TRUE.equals(forceAllowLoad.get()) || UrlAllowPolicy.getInstance().isAllowed(url);
    }

    /**
     * Returns null when the current client is not a MultiWebViewClient.
     */
    public final MultiWebViewClient getMultiWebViewClient() {
        if (viewClient instanceof MultiWebViewClient) {
            return (MultiWebViewClient) viewClient;
        }
        return null;
    }

    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
    }

    public final SystemWebViewClient getSystemWebViewClient(){
        return this.viewClient;
    }

    public WebViewClient getWebViewClient() {
        return viewClient;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Follows the same rule as onKeyDown, but without the loading check, so every key event
        // passes through the plugin handler.
        if (MXPApplication.getNativePluginHandler(super.getContext()).dispatchKeyEvent((MXPBaseActivity) super.getContext(), event)) {
            return super.dispatchKeyEvent(event);
        } else {
            return true;
        }
    }
}
