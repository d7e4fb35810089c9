/*
 * Puts a storage permission gate in front of the inherited HTTP bridge, but only when the request
 * object at the end of the argument array carries a download path or an upload file list. execute
 * chooses one of three outcomes: run the parent directly, send a permission error, or ask the user
 * through the activity. When it asks, the call resumes in onRequestPermissionsResult, matched by
 * request code 119917, which either runs the parent's execute or sends the error. The storage
 * switch and the user-permission policy are read from the static MxpBaseProperties settings.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BOkHttpManager extends com.wellevel.mxp.module.comm.bridge.BOkHttpManager {

    /**
     * Only the last argument is inspected, so the download or upload keys must be in the final
     * element. An empty array gives index -1 and getJSONObject throws, as it does when the last
     * element is not an object. Either failure is reported and the request is treated as a plain
     * one, returning false.
     */
    private static boolean isDownloadOrUpload(JSONArray data) {
        boolean isDownloadOrUpload = false;
        try {
            JSONObject requestObj = data.getJSONObject(data.length() - 1);
            if (requestObj.has("downLoadFilePath") ||
                requestObj.has("upLoadFiles")) {
                isDownloadOrUpload = true;
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            return false;
        }
        LogUtil.log("BOkHttpManager", "isDownloadOrUpload() : isDownloadOrUpload=" + isDownloadOrUpload);
        return isDownloadOrUpload;
    }

    private boolean requestPermissionThenExecute(PluginPermission permission,
                                                 String action, JSONArray data, CallbackContext callbackContext) {
        // Hands the activity this plugin and the pending action, arguments and callback before the
        // dialog, since onRequestPermissionsResult below takes those same values to resume the
        // call.
        activity.setRequestPermissionsResult(this, action, data, callbackContext);
        activity.requestPermissions(permission.getPermissions(), 119917);

        // An interim NO_RESULT with keepCallback true leaves the JavaScript callback pending, so
        // the later success or error can still be delivered on it.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);

        return true;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if (isDownloadOrUpload(data)) {
            // 다운로드 또는 업로드 시에만 storage 권한 필요
            LogUtil.log("BOkHttpManager", "MxpBaseProperties.storageEnable=" + MxpBaseProperties.storageEnable);
            // With storage switched off, transfers are refused before any runtime permission
            // check.
            if (!MxpBaseProperties.storageEnable) {
                return sendPermissionError(callbackContext);
            }

            if (PermissionChecker.getInstance().isRuntimePermissionSupported(activity)) {

                if (PermissionChecker.getInstance().hasPermissions(activity, PluginPermission.STORAGE)) {
                    // Policy example: "always" asks again even when storage is already granted,
                    // and "none" fails when it is missing. Any other value runs at once when
                    // granted and asks only when it is missing.
                    if (MxpBaseProperties.storageRequestUserPermission .equals("always")) {
                        return requestPermissionThenExecute(PluginPermission.STORAGE, action, data, callbackContext);
                    } else {
                        return super.execute(action, data, callbackContext);
                    }
                } else {
                    if (MxpBaseProperties.storageRequestUserPermission.equals("none")) {
                        return sendPermissionError(callbackContext);
                    } else {
                        return requestPermissionThenExecute(PluginPermission.STORAGE, action, data, callbackContext);
                    }
                }
            } else {
                return super.execute(action, data, callbackContext);
            }
        } else {
            return super.execute(action, data, callbackContext);
        }
    }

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

        // Returns true, so execute reports the action as handled even though the callback received
        // an error.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults, String action, JSONArray data, CallbackContext callbackContext) {

        if(requestCode == 119917) {

            // Each grant result is acted on separately: every granted entry runs the parent's
            // execute and every denied entry sends the error, all on the same callback.
            for(int grantResult : grantResults) {

                try {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        super.execute(action, data, callbackContext);
                    } else {
                        sendPermissionError(callbackContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs for every request code, so results meant for the parent still reach it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, data, callbackContext);
    }
}
