/*
 * Puts a storage permission gate in front of every action of the inherited file plugin. A global
 * storage switch from MxpBaseProperties can refuse all calls. Otherwise, where runtime permissions
 * apply, the storage policy chooses between running at once, refusing, or asking the user through
 * the host activity with request code 119909. Asking leaves the JavaScript callback pending.
 * onRequestPermissionsResult later replays the original action only when every permission in the
 * response was granted, and otherwise sends a final permission error.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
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

public class FileUtils extends com.solvador.command.file.FileUtils {
    /**
     * Host activity captured in initialize; it must be set before execute or a permission request
     * uses it.
     */
    private MxpActivity activity = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        // Requires the host to be an MxpActivity, otherwise the cast throws ClassCastException.
        activity = (MxpActivity)cordova.getActivity();
        super.initialize(cordova, webView);
    }

    private boolean requestPermissionThenExecute(PluginPermission permission,
                                                 String action, JSONArray data, CallbackContext callbackContext) {

        // Registers this plugin with the pending action, arguments and callback, so the result
        // override can replay the call.
        activity.setRequestPermissionsResult(this, action, data, callbackContext);
        activity.requestPermissions(permission.getPermissions(), 119909);

        // An interim NO_RESULT with keepCallback true leaves the callback pending until the
        // permission outcome arrives.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        return true;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        // Checked before anything else, so with storage off every file action, whatever its name,
        // gets the permission error and execute returns false.
        if (!MxpBaseProperties.storageEnable) {
            sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            return false;
        }

        if (PermissionChecker.getInstance().isRuntimePermissionSupported(activity)) {

            if (PermissionChecker.getInstance().hasPermissions(activity, PluginPermission.STORAGE)) {
                // Policy: "always" asks again even when granted, and "none" refuses when the
                // permission is missing. Any other value runs when granted and asks only when
                // missing.
                if (MxpBaseProperties.storageRequestUserPermission .equals("always")) {
                    return requestPermissionThenExecute(PluginPermission.STORAGE, action, data, callbackContext);
                } else {
                    return super.execute(action, data, callbackContext);
                }
            } else {
                if (MxpBaseProperties.storageRequestUserPermission.equals("none")) {
                    sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                    return false;
                } else {
                    return requestPermissionThenExecute(PluginPermission.STORAGE, action, data, callbackContext);
                }
            }
        } else {
            return super.execute(action, data, callbackContext);
        }
    }

    private static void sendPermissionError(int code, String message, CallbackContext callbackContext) {

        JSONObject jsonErrorObject = new JSONObject();
        String stringErrorJSON = null;
        try {
            jsonErrorObject.put("code", code);
            jsonErrorObject.put("message", message);
        } catch (JSONException ex) {
            MXPReportHandler.getInstance().reportException(ex);
            // Create String Error JSON
            stringErrorJSON = "{'code':" + code + ",'message':'" + message.replaceAll("'","\'") + "'}";
            jsonErrorObject = null;
        }

        PluginResult errorResult = null;
        if (jsonErrorObject != null) {
            errorResult = new PluginResult(PluginResult.Status.ERROR, jsonErrorObject);
        }
        else {
            errorResult = new PluginResult(PluginResult.Status.ERROR, stringErrorJSON);
        }
        errorResult.setKeepCallback(false);
        callbackContext.sendPluginResult(errorResult);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults, String action, JSONArray data, CallbackContext callbackContext) {

        if(requestCode == 119909) {

            // An empty result array leaves granted false. The first denied entry ends the loop, so
            // {GRANTED, GRANTED} replays the action and {GRANTED, DENIED} sends the error.
            boolean granted = false;
            for(int grantResult : grantResults) {

                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    continue;
                } else {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                try {
                    super.execute(action, data, callbackContext);
                } catch (JSONException ex) {
                    MXPReportHandler.getInstance().reportException(ex);
                    // A JSON failure during the replay is reported and answered with a final
                    // JSON_EXCEPTION result.
                    PluginResult jsonErrorResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
                    jsonErrorResult.setKeepCallback(false);
                    callbackContext.sendPluginResult(jsonErrorResult);
                }
            } else {
                sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
        // Every request code is passed on to the parent, not just 119909.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, data, callbackContext);
    }
}
