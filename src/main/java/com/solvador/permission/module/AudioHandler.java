/*
 * Puts a microphone-permission gate in front of the Cordova media plugin's actions. execute runs
 * the action at once when runtime permissions do not apply; otherwise
 * MxpBaseProperties.mediaRequestUserPermission picks the path. A permission request stores the
 * plugin and the call on the MxpActivity before asking Android. The activity later hands the
 * stored call back to onRequestPermissionsResult, which runs the action when everything was
 * granted or sends a permission error.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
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

public class AudioHandler extends org.apache.cordova.media.AudioHandler {

    private MxpActivity activity = null;
    private String lastAction;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The host activity must be an MxpActivity, because the permission request and its stored
        // call go through it.
        this.activity = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws
            JSONException {
        LogUtil.log("AudioHandler", "audio execute [action = " + action + ", args = "
                + args.toString() + ", callbackId = " + callbackContext.getCallbackId() + "]");

        if (PermissionChecker.getInstance().isRuntimePermissionSupported(this.activity) == false) {
            return super.execute(action, args, callbackContext);
        }

        // With "always" the dialog is requested even when permissions are granted, and with "none"
        // a missing grant fails at once. Any other value runs granted calls directly and requests
        // permission otherwise.
        if (PermissionChecker.getInstance().hasPermissions(this.activity, PluginPermission.MICROPHONE)) {
            if (MxpBaseProperties.mediaRequestUserPermission.equals("always")) {
                return requestPermissionAndExecute(PluginPermission.MICROPHONE, action, args, callbackContext);
            } else {
                return super.execute(action, args, callbackContext);
            }
        } else {
            if (MxpBaseProperties.mediaRequestUserPermission.equals("none")) {
                sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(),
                        callbackContext);
                return false;
            } else {
                return requestPermissionAndExecute(PluginPermission.MICROPHONE, action, args, callbackContext);
            }
        }


    }

    private boolean requestPermissionAndExecute(PluginPermission permission, String action, JSONArray args, CallbackContext callbackContext) {
        // The call must be stored before requesting, since the result arrives later through the
        // activity with only the request code to match; true means the action is pending, not
        // done.
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        activity.requestPermissions(permission.getPermissions(), 119900);
        return true;
    }

    /**
     * Sends a final error result of the form {code, message}; if building the JSON fails, the same
     * pair goes out as a single-quoted string instead.
     */
    private static void sendPermissionError(int code, String message, CallbackContext callbackContext) {
        JSONObject errorObj = new JSONObject();
        String errorStr = null;
        try {
            errorObj.put("code", code);
            errorObj.put("message", message);
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            errorStr = "{'code':" + code + ",'message':'" + message.replaceAll("'", "\'") + "'}";
            errorObj = null;
        }

        PluginResult err = null;
        if (errorObj != null) {
            err = new PluginResult(PluginResult.Status.ERROR, errorObj);
        } else {
            err = new PluginResult(PluginResult.Status.ERROR, errorStr);

        }
        // keepCallback false closes the JavaScript callback, so no later result can reach it.
        err.setKeepCallback(false);
        callbackContext.sendPluginResult(err);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext) {

        if (requestCode == 119900) {
            boolean permissionResult = false;
            // The action runs only if grantResults is non-empty and every entry is granted; an
            // empty array leaves the result false and sends the error.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    permissionResult = true;
                } else {
                    permissionResult = false;
                    break;
                }
            }

            if (permissionResult) {

                try {
                    super.execute(action, args, callbackContext);
                } catch (JSONException e) {
                    // A JSONException from the deferred action is reported with the JSON_EXCEPTION
                    // status ordinal as its code.
                    AudioHandler.sendPermissionError(PluginResult.Status.JSON_EXCEPTION.ordinal(), e.getMessage(), callbackContext);
                }


            } else {
                AudioHandler.sendPermissionError(PermissionError.error.getCode(),
                        PermissionError.error.getMessage(), callbackContext);
            }
        }

        // Forwarded for every request code, including the one handled above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
