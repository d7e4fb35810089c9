/*
 * Wraps the Cordova camera plugin so that takePicture first passes a runtime permission check. It
 * checks camera permission when the picture source is the camera and storage permission otherwise.
 * A policy string from the app configuration under "camera"/"requestUserPermission" decides
 * whether to run at once, refuse, or ask the user. Asking goes through the host activity with
 * request code 119911, and onRequestPermissionsResult matches that code and replays takePicture
 * only when every requested permission was granted. Other actions, and devices without runtime
 * permissions, go straight to the parent.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.configuration.ConfigLoader;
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

public class CameraLauncher extends org.apache.cordova.camera.CameraLauncher {
    /**
     * Host activity, set in initialize. execute and the permission request both use it, so
     * initialize must run before either.
     */
    private MxpActivity activity = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        // The cast requires the Cordova host activity to be an MxpActivity; any other activity
        // makes initialize throw ClassCastException.
        activity = (MxpActivity)cordova.getActivity();
        super.initialize(cordova, webView);
    }

    private boolean requestPermissionThenExecute(PluginPermission permission,
                                                 String action, JSONArray data, CallbackContext callbackContext) {

        // Stores this plugin with the pending action, arguments and callback in the activity, so
        // onRequestPermissionsResult below can replay the call with them.
        activity.setRequestPermissionsResult(this, action, data, callbackContext);
        activity.requestPermissions(permission.getPermissions(), 119911);
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if(action.equals("takePicture")) {

            if (PermissionChecker.getInstance().isRuntimePermissionSupported(activity)) {

                // 1 selects the camera as picture source, otherwise storage is accessed
                int sourceType = data.getInt(2);
                // The source type comes from data.getInt(2) just above, which throws JSONException
                // out of execute before any permission check if the third argument is missing or
                // not a number.
                if (sourceType == 1) {

                    boolean hasCameraPermission = PermissionChecker.getInstance().hasPermissions(activity, PluginPermission.CAMERA);
                    String crpValue = ConfigLoader.getConfig(activity).getValue("camera", "requestUserPermission").trim();
                    // An empty setting becomes "falseSelected", which matches neither "always" nor
                    // "none". It therefore takes the default path: run at once when granted, ask
                    // when not.
                    crpValue = crpValue==null || crpValue.equals("") ? "falseSelected":crpValue;
                    if (hasCameraPermission) {
                        // "always" asks again even when camera permission is already granted. With
                        // permission missing, "none" sends the error and returns false instead of
                        // asking.
                        if (crpValue.equals("always")) {
                            return requestPermissionThenExecute(PluginPermission.CAMERA, action, data, callbackContext);
                        } else {
                            return super.execute(action, data, callbackContext);
                        }
                    } else {
                        if (crpValue.equals("none")) {
                            sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                            return false;
                        } else {
                            return requestPermissionThenExecute(PluginPermission.CAMERA, action, data, callbackContext);
                        }
                    }
                } else {

                    boolean hasStoragePermission = PermissionChecker.getInstance().hasPermissions(activity, PluginPermission.STORAGE);
                    // The storage branch reads the same "camera" setting as the camera branch, so
                    // one value governs both permissions.
                    String srpValue = ConfigLoader.getConfig(activity).getValue("camera", "requestUserPermission").trim();
                    srpValue = srpValue==null || srpValue.equals("") ? "falseSelected":srpValue;
                    if (hasStoragePermission) {
                        if (srpValue.equals("always")) {
                            return requestPermissionThenExecute(PluginPermission.STORAGE, action, data, callbackContext);
                        } else {
                            return super.execute(action, data, callbackContext);
                        }
                    } else {
                        if (srpValue.equals("none")) {
                            sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                            return false;
                        } else {
                            return requestPermissionThenExecute(PluginPermission.STORAGE, action, data, callbackContext);
                        }
                    }
                }
            } else {
                return super.execute(action, data, callbackContext);
            }
        } else {
            return super.execute(action, data, callbackContext);
        }
    }

    /**
     * Builds an error body from the given code and message and sends it as an ERROR result with
     * keepCallback false, making it the final answer for this callback.
     */
    private static void sendPermissionError(int code, String message, CallbackContext callbackContext) {

        JSONObject jsonErrorObject = new JSONObject();
        String stringErrorJSON = null;
        try {
            jsonErrorObject.put("code", code);
            jsonErrorObject.put("message", message);
        } catch (JSONException ex) {
            // If either put fails, the object is dropped and a hand-built single-quoted string
            // carrying the same code and message is sent instead.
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

        if(requestCode == 119911) {

            // Starts false, so an empty grantResults array counts as denied.
            boolean granted = false;
            for(int grantResult : grantResults) {

                // The loop stops at the first denied entry, so granted ends true only when all
                // entries are granted. For example, {GRANTED, GRANTED} replays the call, while
                // {GRANTED, DENIED} sends the error.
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
                    // A JSON failure while replaying the call is reported and answered with a
                    // final JSON_EXCEPTION result, so the JavaScript side still gets a reply.
                    PluginResult jsonErrorResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
                    jsonErrorResult.setKeepCallback(false);
                    callbackContext.sendPluginResult(jsonErrorResult);
                }
            } else {
                sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
        // Called for every request code, including 119911, so the parent also sees each result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, data, callbackContext);
    }
}
