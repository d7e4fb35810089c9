/*
 * Gates the barcode plugin's actions behind the BARCODE permission set, which asks for camera and
 * external storage. Unlike the other gated plugins, it reads its policy from the barcode section
 * of ConfigLoader, where an empty value becomes "falseSelected". execute either runs the action,
 * fails with a permission error, or stores the call on the activity and requests permissions.
 * onRequestPermissionsResult then finishes the stored call.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.PluginResult;
import com.solvador.configuration.ConfigLoader;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBarcode extends com.wellevel.mxp.module.barcode.bridge.BBarcode {

    private boolean requestPermissionAndExecute(PluginPermission permission, final String action, final JSONArray args,
            final CallbackContext callbackContext) {
        // The activity field comes from the superclass; storing the call first lets the activity
        // return action, args and callback when the matching request code comes back.
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        activity.requestPermissions(permission.getPermissions(), 119905);
        return true;
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        if (PermissionChecker.getInstance().isRuntimePermissionSupported(this.activity) == false) {
            // Below API 23 on either the app target or the device, the action runs without any
            // permission check.
            return super.execute(action, args, callbackContext);
        }

        boolean hasPermission = PermissionChecker.getInstance().hasPermissions(this.activity,
                PluginPermission.BARCODE);
        String requestUserPermission = ConfigLoader.getInstance(this.activity).getValue("barcode", "requestUserPermission").trim();

        // The policy "falseSelected", like any value other than "always" or "none", runs the
        // action when granted and requests permission when not.
        if (requestUserPermission == null || requestUserPermission.equals(""))
            requestUserPermission = "falseSelected";

        if (hasPermission) {
            // With "always" the request is made even though every permission is already granted.
            if (requestUserPermission.equals("always")) {
                return requestPermissionAndExecute(PluginPermission.BARCODE, action, args, callbackContext);
            } else {
                return super.execute(action, args, callbackContext);
            }
        } else {
            if (requestUserPermission.equals("none")) {
                sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(),
                        callbackContext);
                return false;
            } else {
                return requestPermissionAndExecute(PluginPermission.BARCODE, action, args, callbackContext);
            }
        }

    }

    /**
     * Builds a final {code, message} error; on a JSON failure the pair is sent as a single-quoted
     * string, and the callback is closed either way.
     */
    private static void sendPermissionError(final int code, final String message,
            final CallbackContext callbackContext) {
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
        err.setKeepCallback(false);
        callbackContext.sendPluginResult(err);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults, final String action, final JSONArray args, final CallbackContext callbackContext) {

        if (requestCode == 119905) {

            boolean permissionResult = false;
            // All entries must be granted; one denial or an empty result array sends the
            // permission error.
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
                    // A JSONException from the deferred action is reported and answered with a
                    // JSON_EXCEPTION result carrying a fixed text.
                    MXPReportHandler.getInstance().reportException(e);
                    PluginResult err = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");

                    err.setKeepCallback(false);
                    callbackContext.sendPluginResult(err);
                }

            } else {
                sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(),
                        callbackContext);

            }
        }
        // The superclass sees every permission result, whatever its request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }

}
