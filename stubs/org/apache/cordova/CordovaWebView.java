/*
 * Stand-in for Apache Cordova's CordovaWebView: the web view with its plugins, as the project calls it.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

public interface CordovaWebView {
    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    boolean isInitialized();

    View getView();

    void loadUrl(String url);

    void loadUrlIntoView(String url, boolean recreatePlugins);

    void stopLoading();

    boolean canGoBack();

    boolean backHistory();

    void clearCache();

    void clearHistory();

    void handlePause(boolean keepRunning);

    void handleResume(boolean keepRunning);

    void handleStart();

    void handleStop();

    void handleDestroy();

    void onNewIntent(Intent intent);

    void sendJavascript(String statememt);

    void sendPluginResult(PluginResult cr, String callbackId);

    PluginManager getPluginManager();

    CordovaWebViewEngine getEngine();

    CordovaPreferences getPreferences();

    String getUrl();

    Context getContext();

    Object postMessage(String id, Object data);
}
