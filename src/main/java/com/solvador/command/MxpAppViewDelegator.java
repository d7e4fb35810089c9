/*
 * Lets the activity side set the root layout and the current web view held by MxpBaseDelegator,
 * exposes the full-screen bounds flag, starts and stops cookie syncing, and passes resource
 * decryption on to the shared ResourceDecryptManager.
 */
package com.solvador.command;

import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;

import com.solvador.api.PluginManager;
import com.solvador.decrypt.ResourceDecryptManager;

public final class MxpAppViewDelegator extends MxpBaseDelegator {

    public MxpAppViewDelegator(MXPBaseActivity mxp) {
        super(mxp);
    }

    public final void setRoot(LinearLayout root) {
        this.root = root;
    }

    public final void setAppView(MXPWebView launchWebView) {
        this.appView = launchWebView;
        // The new view's plugin manager is told which view is current. The cast requires it to be
        // a com.solvador.api.PluginManager.
        final org.apache.cordova.CordovaWebView cordovaWebView = appView.getCordovaWebView();
        PluginManager pluginManager = (PluginManager) cordovaWebView.getPluginManager();
        pluginManager.setCurrentAppView(cordovaWebView);
    }

    public static void startCookieSync() {
        // CookieSyncManager.getInstance throws IllegalStateException unless
        // CookieSyncManager.createInstance has been called first.
        CookieSyncManager.getInstance().startSync();
    }

    public static void stopCookieSync() {
        CookieSyncManager.getInstance().stopSync();
    }

    public final void setBounds(boolean drawFullscreen) {
        super.setBounds(drawFullscreen);
    }

    public final boolean isBounds() {
        return super.isBounds();
    }

    public final String decryptResource(String url, String path) {
        return ResourceDecryptManager.getInstance(mxp).decrypt(url, path);
    }

}
