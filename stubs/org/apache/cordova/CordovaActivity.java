/*
 * Stand-in for Apache Cordova's CordovaActivity, as the customised Cordova this project was written on
 * has it: a plain Activity that makes the Cordova web view, loads pages into it and relays activity
 * results and new intents to the plugins.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class CordovaActivity extends Activity {
    public static String TAG = "CordovaActivity";

    protected CordovaWebView appView;
    protected boolean keepRunning = true;
    protected CordovaPreferences preferences;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences and plugin entries start empty here, whereas Cordova's CordovaActivity fills
        // both from the app's config.xml.
        preferences = new CordovaPreferences();
        pluginEntries = new ArrayList<PluginEntry>();
        super.onCreate(savedInstanceState);
        cordovaInterface = makeCordovaInterface();
    }

    /** Makes the web view, puts it on screen and starts its plugins. */
    protected void init() {
        appView = makeWebView();
        setContentView(appView.getView());
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());
    }

    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine());
    }

    protected CordovaWebViewEngine makeWebViewEngine() {
        return CordovaWebViewImpl.createEngine(this, preferences);
    }

    protected CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImpl(this);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (appView != null) {
            appView.onNewIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.handleDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    /** A failed page load; the app's activity shows it. */
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
    }

    public void displayError(final String title, final String message, final String button, final boolean exit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(CordovaActivity.this)
                        .setMessage(message)
                        .setTitle(title)
                        .setCancelable(false)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (exit) {
                                    finish();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /** Messages of the web view; the app's activity answers the ones it knows. */
    public Object onMessage(String id, Object data) {
        // Always null here, while Cordova's CordovaActivity acts on the onReceivedError and exit
        // messages.
        return null;
    }
}
