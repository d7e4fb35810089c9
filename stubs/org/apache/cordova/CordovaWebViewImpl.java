/*
 * Stand-in for Apache Cordova's CordovaWebViewImpl: joins an engine, its plugins and the activity,
 * and sends plugin results and script to the page.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {
    protected final CordovaWebViewEngine engine;
    private CordovaInterface cordova;
    private PluginManager pluginManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static CordovaWebViewEngine createEngine(Context context, CordovaPreferences preferences) {
        String className = preferences.getString("webview", "org.apache.cordova.engine.SystemWebViewEngine");
        try {
            Class<?> engineClass = Class.forName(className);
            return (CordovaWebViewEngine) engineClass.getConstructor(Context.class, CordovaPreferences.class).newInstance(context, preferences);
        } catch (Exception e) {
            throw new RuntimeException("The web view engine " + className + " could not be made.", e);
        }
    }

    public CordovaWebViewImpl(CordovaWebViewEngine cordovaWebViewEngine) {
        this.engine = cordovaWebViewEngine;
    }

    /** Makes the plugin manager of this view; a customised web view may hand out its own kind. */
    protected PluginManager createPluginManager(CordovaInterface cordova, List<PluginEntry> pluginEntries) {
        return new PluginManager(this, cordova, pluginEntries);
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        if (this.cordova != null) {
            throw new IllegalStateException();
        }
        this.cordova = cordova;
        pluginManager = createPluginManager(cordova, pluginEntries);
        engine.init(this, cordova, pluginManager);
        pluginManager.init();
    }

    @Override
    public boolean isInitialized() {
        return cordova != null;
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public void loadUrl(final String url) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                engine.loadUrl(url, false);
            }
        });
    }

    @Override
    public boolean canGoBack() {
        return engine.canGoBack();
    }

    @Override
    public void handleDestroy() {
        // Only the engine is destroyed here, while Cordova's handleDestroy first tells the plugins
        // through onDestroy and loads about:blank.
        engine.destroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (pluginManager != null) {
            pluginManager.onNewIntent(intent);
        }
    }

    /** Runs script in the page; a leading "javascript:" is dropped. */
    @Override
    public void sendJavascript(String statement) {
        // The script is evaluated at once on the main thread, while Cordova's sendJavascript adds
        // it to its native-to-JS message queue.
        final String js = statement.startsWith("javascript:") ? statement.substring("javascript:".length()) : statement;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                engine.evaluateJavascript(js);
            }
        });
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        // The answer runs as cordova.callbackSuccess or cordova.callbackError script, while
        // Cordova sends plugin results through its native-to-JS message queue.
        int status = result.getStatus();
        boolean success = status == PluginResult.Status.OK.ordinal() || status == PluginResult.Status.NO_RESULT.ordinal();
        sendJavascript(success ? result.toSuccessCallbackString(callbackId) : result.toErrorCallbackString(callbackId));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return engine;
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
