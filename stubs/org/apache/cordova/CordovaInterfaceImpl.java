/*
 * Stand-in for Apache Cordova's CordovaInterfaceImpl: starts activities for plugins and hands their
 * results and permission answers back to the plugin that asked.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaInterfaceImpl implements CordovaInterface {
    private final Activity activity;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private PluginManager pluginManager;
    private CordovaPlugin activityResultCallback;
    private CordovaPlugin permissionResultCallback;

    public CordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void onCordovaInit(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /** Hands an activity result to the plugin that started the activity. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        permissionResultCallback = plugin;
        activity.requestPermissions(permissions, requestCode);
    }

    @Override
    public boolean hasPermission(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        CordovaPlugin callback = permissionResultCallback;
        permissionResultCallback = null;
        if (callback != null) {
            callback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
