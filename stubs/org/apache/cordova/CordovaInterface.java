/*
 * Stand-in for Apache Cordova's CordovaInterface: what a plugin may ask of its activity.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

/**
 * Declares fewer methods than Cordova's interface.
 */
public interface CordovaInterface {
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    Activity getActivity();

    Object onMessage(String id, Object data);
}
