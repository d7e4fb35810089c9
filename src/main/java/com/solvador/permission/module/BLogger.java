/*
 * Adds a storage-permission gate to the logger bridge when transaction or file logging is enabled.
 * execute lets calls through when runtime permissions do not apply or neither log type is on, and
 * fails them when storage is disabled. Otherwise it follows storageRequestUserPermission: "always"
 * requests even when granted, "none" fails without a grant, and other values request only when
 * needed. A request stores the call on the activity, and onRequestPermissionsResult runs or
 * rejects it.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the Logger bridge.
 */

public class BLogger extends com.solvador.log.bridge.BLogger {

    private MxpActivity activity = null;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast requires the host activity to be an MxpActivity; requests and their stored
        // calls go through it.
        this.activity = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }

    private boolean requestPermissionAndExecute(PluginPermission permission, String action, JSONArray args, CallbackContext callbackContext) {
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        // The activity returns the stored call with this request code, which
        // onRequestPermissionsResult checks before acting.
        activity.requestPermissions(permission.getPermissions(), 119912);
        return true;

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (!PermissionChecker.getInstance().isRuntimePermissionSupported(activity)) {
            return super.execute(action, args, callbackContext);
        }

        // When neither log type is on, the call runs without checking storage permissions.
        if (!(MxpBaseProperties.TransactionLogUse || MxpBaseProperties.FileLogUse)) {
            return super.execute(action, args, callbackContext);
        }


        if (!MxpBaseProperties.storageEnable) {
            return sendPermissionError(callbackContext);
        }

        if (PermissionChecker.getInstance().hasPermissions(this.activity, PluginPermission.STORAGE)) {
            if (MxpBaseProperties.storageRequestUserPermission.equals("always")) {
                return requestPermissionAndExecute(PluginPermission.STORAGE, action, args, callbackContext);
            } else {
                return super.execute(action, args, callbackContext);
            }
        } else {
            if (MxpBaseProperties.storageRequestUserPermission.equals("none")) {
                return sendPermissionError(callbackContext);
            } else {
                return requestPermissionAndExecute(PluginPermission.STORAGE, action, args, callbackContext);
            }
        }

    }


    /**
     * Sends the {code, message} permission error through callbackContext.error and returns true so
     * execute reports the call as handled.
     */
    private static boolean sendPermissionError(CallbackContext callbackContext) {
        JSONObject errorObj = new JSONObject();

        try {
            errorObj.put("code", PermissionError.error.getCode());
            errorObj.put("message", PermissionError.error.getMessage());
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        }
        callbackContext.error(errorObj);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext) {
        if (requestCode == 119912) {

            try {

                // Each grant entry is handled separately; a JSONException from the action ends the
                // loop without sending a further result.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        super.execute(action, args, callbackContext);
                    } else {
                        sendPermissionError(callbackContext);
                    }

                }
            } catch (JSONException e) {

            }
        }
        // Every permission result reaches the superclass, whatever its request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }


}
