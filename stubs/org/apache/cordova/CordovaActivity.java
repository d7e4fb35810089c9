/*
 * Stand-in for Apache Cordova's CordovaActivity, as the customised Cordova this project was written on
 * has it: a plain Activity that makes the Cordova web view, loads pages into it and relays activity
 * results, permission answers and lifecycle events to the plugins.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class CordovaActivity extends Activity {
    public static String TAG = "CordovaActivity";

    protected CordovaWebView appView;
    protected boolean keepRunning = true;
    protected CordovaPreferences preferences;
    protected String launchUrl;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return CordovaActivity.this.onMessage(id, data);
            }
        };
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrlIntoView(url, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) {
            appView.handlePause(keepRunning);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (appView != null) {
            appView.onNewIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.handleResume(keepRunning);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (appView != null) {
            appView.handleStop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (appView != null) {
            appView.handleStart();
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

    /** Shows a failed page load to the user. */
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
        displayError("Application Error", description + " (" + failingUrl + ")", "OK", false);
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

    /** Messages from the plugins; a failed page load arrives as "onReceivedError". */
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id) && data instanceof JSONObject) {
            JSONObject d = (JSONObject) data;
            try {
                onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                Log.e(TAG, "Bad onReceivedError data", e);
            }
        } else if ("exit".equals(id)) {
            finish();
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: Parameters fed into the method are not valid", e);
        }
    }
}
