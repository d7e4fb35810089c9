/*
 * Stand-in for Apache Cordova's CordovaInterfaceImpl: starts activities for plugins and hands their
 * results back to the plugin that asked.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public class CordovaInterfaceImpl implements CordovaInterface {
    private final Activity activity;
    private CordovaPlugin activityResultCallback;

    public CordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        activity.startActivityForResult(intent, requestCode);
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Always null here, while Cordova's CordovaInterfaceImpl finishes the activity on the exit
        // message.
        return null;
    }

    /** Told of each web view's plugin manager; it needs none of them. */
    public void onCordovaInit(PluginManager pluginManager) {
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
}
