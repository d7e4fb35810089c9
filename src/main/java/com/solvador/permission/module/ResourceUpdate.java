/*
 * Gates the inherited resource update actions behind storage permission, except retrievePatchList,
 * which always runs directly. The other actions are refused when the storage switch is off.
 * Otherwise they follow the storage policy: run, refuse, or ask through the activity with request
 * code 119916. onRequestPermissionsResult matches that code and, for each grant result, replays
 * the action or sends the permission error.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdate extends com.solvador.command.resourceUpdate.ResourceUpdate {
    private boolean requestPermissionThenExecute(PluginPermission permission,
                                                 String action, JSONArray data, CallbackContext callbackContext) {
        activity.setRequestPermissionsResult(this, action, data, callbackContext);
        activity.requestPermissions(permission.getPermissions(), 119916);
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // retrievePatchList skips both the storage switch and the runtime permission check.
        if(action.equals("retrievePatchList")) {

            return super.execute(action, data, callbackContext);
        } else {

            if (!MxpBaseProperties.storageEnable) {
                return sendPermissionError(callbackContext);
            }

            if(PermissionChecker.getInstance().isRuntimePermissionSupported(activity)) {

                if(PermissionChecker.getInstance().hasPermissions(activity, PluginPermission.STORAGE)) {
                    // "always" asks again even when storage is already granted. "none" below
                    // refuses when it is missing, and any other value asks only when missing.
                    if(MxpBaseProperties.storageRequestUserPermission .equals("always"))
                        return requestPermissionThenExecute(PluginPermission.STORAGE, action, data, callbackContext);
                    else
                        return super.execute(action, data, callbackContext);
                } else {
                    if(MxpBaseProperties.storageRequestUserPermission.equals("none")) {
                        return sendPermissionError(callbackContext);
                    } else {
                        return requestPermissionThenExecute(PluginPermission.STORAGE, action, data, callbackContext);
                    }
                }
            } else {
                return super.execute(action, data, callbackContext);
            }
        }
    }

    /**
     * Sends the error object through callbackContext.error and returns true, so execute reports
     * the action as handled. A failed put is only reported, and the partly filled object is still
     * sent.
     */
    private static boolean sendPermissionError(CallbackContext callbackContext) {

        JSONObject err = new JSONObject();
        try {
            err.put("code", PermissionError.error.getCode());
            err.put("message", PermissionError.error.getMessage());
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            e.printStackTrace();
        }
        callbackContext.error(err);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults, String action, JSONArray data, CallbackContext callbackContext) {
        if(requestCode == 119916) {

            // Each entry is handled separately: each granted entry replays the action and each
            // denied entry sends the error. A JSON failure while replaying is also answered with
            // the permission error, not a JSON error.
            for(int grantResult : grantResults) {

                if(grantResult == PackageManager.PERMISSION_GRANTED) {
                    try {
                        super.execute(action, data, callbackContext);
                    } catch (JSONException e) {
                        sendPermissionError(callbackContext);
                    }
                } else {
                    sendPermissionError(callbackContext);
                }
            }
        }
        // Runs for every request code, so the parent still receives results that are not 119916.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, data, callbackContext);
    }
}
