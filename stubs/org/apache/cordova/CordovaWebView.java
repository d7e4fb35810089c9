/*
 * Stand-in for Apache Cordova's CordovaWebView: the web view with its plugins, as the project calls it.
 */
package org.apache.cordova;

import android.content.Intent;
import android.view.View;

import java.util.List;

public interface CordovaWebView {
    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    boolean isInitialized();

    View getView();

    void loadUrl(String url);

    boolean canGoBack();

    void handleDestroy();

    void onNewIntent(Intent intent);

    void sendJavascript(String statememt);

    void sendPluginResult(PluginResult cr, String callbackId);

    PluginManager getPluginManager();

    CordovaWebViewEngine getEngine();
}
