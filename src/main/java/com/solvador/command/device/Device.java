/*
 * Answers JavaScript calls from a Cordova web view with a JSON description of the device and the
 * app, and can clear the web view's cache. execute picks the path from the action name. For
 * getDeviceInfo, configuration flags and the state of the phone permission decide whether to
 * answer at once, with or without a Telephony block, or to ask the host activity for the
 * permission first. In that last case the activity routes the outcome back to
 * onRequestPermissionsResult with the original action, data and callback, and that method sends
 * the reply. Field values come from DeviceUtil's static helpers and from stored preferences.
 */
package com.solvador.command.device;

import android.content.pm.PackageManager;

import com.wellevel.mxp.module.comm.engine.operation.RootDetector;
import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends CordovaPlugin {

    /**
     * Request code passed with the permission request; onRequestPermissionsResult acts only on
     * results that carry it and passes all other results straight to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 119901;

    private CallbackContext callbackContext;
    private String pendingAction;

    /**
     * Host activity, set in initialize; every device lookup, permission request and cache clear
     * goes through it.
     */
    protected MxpActivity activity = null;

    public Device() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast requires the Cordova host activity to be an MxpActivity; any other activity
        // fails here with a ClassCastException.
        this.activity = (MxpActivity)cordova.getActivity();
        super.initialize(cordova, webView);
    }

    /**
     * Posts the cache clear to the UI thread, so it runs after this method has returned.
     */
    private void clearWebCache() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
               Device.this.activity.getXWalkView().clearCache(true);
            }
        });
    }

    private static boolean isDeviceInfoAction(String actionAsString) {
        return actionAsString.equals("getDeviceInfo");
    }

    /**
     * Registers this plugin and the original call with the activity before requesting, so the
     * later result can be matched to this callback. Returning true lets execute report the action
     * as handled while the reply is still pending.
     */
    private boolean requestPermission(PluginPermission pluginPermission, String action, JSONArray data, CallbackContext callbackContext) {
        activity.setRequestPermissionsResult(this, action, data, callbackContext);
        activity.requestPermissions(pluginPermission.getPermissions(), PERMISSION_REQUEST_CODE);
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        LogUtil.log("Device", "execute call, action : " + action + ", data : " + data.toString());
        try {
            if (action.equals("getDeviceInfo")) {
                // The permission logic runs only when telephony is enabled and the device supports
                // runtime permissions. Otherwise the else branch answers at once and adds
                // Telephony whenever telephony is enabled.
                if (MxpBaseProperties.telephonyEnable && PermissionChecker.getInstance().isRuntimePermissionSupported(activity)) {
                    if (PermissionChecker.getInstance().hasPermissions(activity, PluginPermission.PHONE)) {
                        // With the mode "always", the permission is requested even though it is
                        // already held, so the reply waits for onRequestPermissionsResult.
                        if (MxpBaseProperties.telephonyRequestUserPermission.equals("always")) {
                            return requestPermission(PluginPermission.PHONE, action, data, callbackContext);
                        }
                        JSONObject r = buildDeviceInfo();
                        r.put("Telephony", buildTelephonyInfo());
                        callbackContext.success(r);
                    } else {
                        // Without the permission, the mode "none" answers with device info only;
                        // any other mode value asks for the permission.
                        if (MxpBaseProperties.telephonyRequestUserPermission.equals("none")) {
                            JSONObject r = buildDeviceInfo();
                            callbackContext.success(r);
                        } else {
                            return requestPermission(PluginPermission.PHONE, action, data, callbackContext);
                        }
                    }
                } else {
                    JSONObject r = buildDeviceInfo();
                    if (MxpBaseProperties.telephonyEnable) r.put("Telephony", buildTelephonyInfo());
                    callbackContext.success(r);
                }
                return true;
            } else if (action.equals("clearWebCache")) {
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Device.this.activity.getXWalkView().clearCache(true);
                    }
                });
                // Success is sent right away, before the posted cache clear has run.
                callbackContext.success();
                return true;
            }
            // Any other action reaches this return.
            return false;
        } catch (JSONException e) {
            // JSON build errors are reported, logged and sent to the caller as an error. Returning
            // true stops Cordova from treating the action as unknown.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log("Device", e);
            callbackContext.error(e.getMessage());
            return true;
        }
    }

    /**
     * Builds the reply: identifiers, app and patch versions, and nested Platform and Network
     * objects. uniqueId and the Network macAddress each call getMacAddress, so on some API levels
     * this can wait twice on Wi-Fi.
     */
    private JSONObject buildDeviceInfo() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("uuid", DeviceUtil.getAndroidId(this.activity));
        r.put("model", DeviceUtil.getModel());
        r.put("manufacturer", DeviceUtil.getManufacturer());
        // With org.json, putting a null value removes the key, so "alias" never appears in the
        // reply. "isHack" is likewise left out when root detection is turned off.
        r.put("alias", null);
        r.put("uniqueId", DeviceUtil.getUniqueId(this.activity));
        if (MxpBaseProperties.enableRooting) {
            r.put("isHack", RootDetector.isDeviceRooted());
        } else {
            r.put("isHack", null);
        }
        r.put("appName", DeviceUtil.getAppName(this.activity));
        r.put("appVersion", DeviceUtil.getAppVersion());
        r.put("patchVersion", getPatchVersion());

        JSONObject platformObject = new JSONObject();
        platformObject.put("version", DeviceUtil.getOsVersion());
        platformObject.put("name", DeviceUtil.getPlatformName());
        platformObject.put("type", DeviceUtil.getDeviceType());

        r.put("Platform", platformObject);

        JSONObject networkObject = new JSONObject();
        networkObject.put("macAddress", DeviceUtil.getMacAddress(this.activity));

        r.put("Network", networkObject);
        return r;
    }

    /**
     * Returns the stored current patch version, or "0" when none is stored or resource patching is
     * turned off.
     */
    private static String getPatchVersion() {
        PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
        String patchVersion = prefManager.getString(PrefManager.PatchKey.currentPatchVersion.name());
        if (patchVersion == null || !MxpBaseProperties.useResourcePatch) {
            patchVersion = "0";
        }
        return patchVersion;
    }

    /**
     * Builds the same Network object that buildDeviceInfo creates inline.
     */
    private JSONObject buildNetworkInfo() throws JSONException {
        JSONObject networkObject = new JSONObject();
        networkObject.put("macAddress", DeviceUtil.getMacAddress(this.activity));
        return networkObject;
    }

    /**
     * Each getter returns null when its value can't be read, for example without the phone
     * permission, and a null value drops its key from this object.
     */
    private JSONObject buildTelephonyInfo() throws JSONException {
        JSONObject telephonyObject = new JSONObject();
        telephonyObject.put("deviceId", DeviceUtil.getDeviceId(this.activity));
        telephonyObject.put("phoneNumber", DeviceUtil.getPhoneNumber(this.activity));
        telephonyObject.put("countryCode", DeviceUtil.getCountryCode(this.activity));
        telephonyObject.put("networkCode", DeviceUtil.getNetworkCode(this.activity));
        telephonyObject.put("subscriberId", DeviceUtil.getSubscriberId(this.activity));
        telephonyObject.put("simSerialNumber", DeviceUtil.getSimSerialNumber(this.activity));
        return telephonyObject;
    }

    /**
     * Same shape as the Platform object that buildDeviceInfo creates inline.
     */
    private static JSONObject buildPlatformInfo() throws JSONException {
        JSONObject platformObject = new JSONObject();
        platformObject.put("version", DeviceUtil.getOsVersion());
        platformObject.put("name", DeviceUtil.getPlatformName());
        platformObject.put("type", DeviceUtil.getDeviceType());
        return platformObject;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray data, CallbackContext callbackContext) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Granted only if there is at least one result and every result is granted
            boolean isGranted = false;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
                isGranted = true;
            }

            try {
                if (isGranted) {
                    JSONObject r = buildDeviceInfo();
                    r.put("Telephony", buildTelephonyInfo());
                    callbackContext.success(r);
                } else {
                    JSONObject r = buildDeviceInfo();
                    callbackContext.success(r);
                }
            } catch (JSONException e) {
                // A JSON error here is only logged, so the caller's callback gets no reply at all.
                LogUtil.log("Device", e);
            }
        }
        // The superclass is called for every request code, this plugin's own included.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, data, callbackContext);
    }
}
