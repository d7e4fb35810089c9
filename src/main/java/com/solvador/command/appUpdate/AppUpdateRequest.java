/*
 * Builds and sends the POST request that asks the patch server about an app update.
 * sendPatchRequest puts the URL and fixed headers on a new MHttpManager and adds the caller's
 * headers on top. It then assembles a JSON body from stored preferences, build properties and
 * device details. Finally it starts the request on the Cordova activity's UI thread, with
 * BAppUpdate as the listener that receives the outcome.
 */
package com.solvador.command.appUpdate;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateRequest {

    private String tag = AppUpdateRequest.class.getSimpleName();

    /**
     * Holds the manager of the latest send. Each call replaces it, and BAppUpdate's private send
     * path also writes it.
     */
    MHttpManager httpManager = null;
    
    public final void sendPatchRequest(JSONObject requestHeader, String bodyData, final CallBackManager callBackManager, final BAppUpdate bAppUpdate) {
        httpManager = new MHttpManager(callBackManager);
        httpManager.setRequestMethod("POST");
        httpManager.setRequestURL(MxpBaseProperties.appPatchServerUrl);
        httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
        httpManager.setRequestHeader("Accept-Charset", "UTF-8");
        httpManager.setRequestHeader("Content-Type", "application/json");
        PrefManager pref = PrefManager.getInstance(MXPApplication.getContext());

        try {
            if (requestHeader != null) {
                // The caller's headers are applied after the three fixed ones.
                httpManager.setRequestHeaders(requestHeader);
            }
            JSONObject bodyDataObj = new JSONObject();
            // The version is read from preferences under the appVersion key name, so the body key
            // and the preference key are the same string.
            bodyDataObj.put(PrefManager.PatchKey.appVersion.name(), pref.getValue(PrefManager.PatchKey.appVersion.name()));
            bodyDataObj.put("appId", MxpBaseProperties.appId);
            bodyDataObj.put("platformName", "android");
            bodyDataObj.put("platformType", DeviceUtil.getDeviceType());
            bodyDataObj.put("platformVersion", DeviceUtil.getOsVersion());
            bodyDataObj.put("deviceModel", DeviceUtil.getModel());

            if (bodyData != null) {
                bodyDataObj.put("customData", bodyData);
            } else {
                // A missing bodyData is sent as the four-letter string "null", not as JSON null.
                bodyDataObj.put("customData", "null");
            }
            
            httpManager.setRequestBody(bodyDataObj.toString());
            // execute runs on the UI thread of the plugin's Cordova activity, and bAppUpdate gets
            // the callbacks.
            final MHttpManager manager = httpManager;
            bAppUpdate.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Each send executes its own manager, even when a newer send came first.
                	manager.execute(bAppUpdate);
                }
            });
        } catch (JSONException e) {
            // When a JSONException is thrown, nothing is executed and no callback reaches the
            // caller.
            MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("MAppUpdate", e);
        }
    }
}
