/*
 * Cordova plugin that answers the JavaScript action "retrievePatchInfo" by asking the patch server
 * for update information. execute reads optional headers and bodyData from the first argument and
 * wraps the CallbackContext in a CallBackManager. It hands both to its AppUpdateRequest and passes
 * itself as the request listener. MHttpManager later calls requestSuccessed or requestFailed. Each
 * of these takes the CallBackManager back out of the result map and answers the JavaScript side
 * with success or error.
 */
package com.solvador.command.appUpdate;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.KeyValuePair.RequestListener;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;
import com.solvador.util.PrefManager;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used connect patch server to confirm new update version
 *   - connect server using async
 */
public class BAppUpdate extends CordovaPlugin implements RequestListener{

    private String tag = BAppUpdate.class.getSimpleName();

    /**
     * There is one request helper per plugin instance, and its httpManager field is replaced on
     * every send.
     */
    private AppUpdateRequest request = new AppUpdateRequest();

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        LogUtil.log(tag, "execute call, action : " + action + ", data : " + data.toString());
        // Only this action is handled. Returning false for any other action tells Cordova the
        // action is not recognised.
        if (action.equals("retrievePatchInfo")) {
            CallBackManager callBackManager = new CallBackManager();
            callBackManager.setCallbackContext(callbackContext);
            try {
                // The first array element must be a JSON object, or getJSONObject throws into the
                // catch below. For example, [{"headers":{"X-A":"1"},"bodyData":"abc"}] sends
                // header X-A and customData "abc".
                JSONObject jsonDataObj = data.getJSONObject(0);
                JSONObject requestHeaderObj = null;
                if (jsonDataObj.has("headers")) {
                    requestHeaderObj = jsonDataObj.getJSONObject("headers");
                }
                String bodyData = null;
                if (jsonDataObj.has("bodyData")) {
                    bodyData = jsonDataObj.getString("bodyData");
                }

                request.sendPatchRequest(requestHeaderObj, bodyData, callBackManager, this);
            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, e);
            }
            // True is returned even when reading the arguments failed. In that case no request is
            // sent and the callback gets no answer.
            return true;
        }
        return false;
    }

    /**
     * Builds the same request body and headers as AppUpdateRequest.sendPatchRequest, but stores
     * the manager in request.httpManager and executes it with this plugin as the listener.
     */
    private void sendPatchRequest(JSONObject requestHeader, String bodyData, CallBackManager callBackManager) {
        request.httpManager = new MHttpManager(callBackManager);
        request.httpManager.setRequestMethod("POST");
        request.httpManager.setRequestURL(MxpBaseProperties.appPatchServerUrl);
        request.httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
        request.httpManager.setRequestHeader("Accept-Charset", "UTF-8");
        request.httpManager.setRequestHeader("Content-Type", "application/json");
        PrefManager pref = PrefManager.getInstance(MXPApplication.getContext());

        try {
            if (requestHeader != null) {
                request.httpManager.setRequestHeaders(requestHeader);
            }
            JSONObject bodyDataObj = new JSONObject();
            bodyDataObj.put(PrefManager.PatchKey.appVersion.name(), pref.getValue(PrefManager.PatchKey.appVersion.name()));
            bodyDataObj.put("appId", MxpBaseProperties.appId);
            bodyDataObj.put("platformName", "android");
            bodyDataObj.put("platformType", DeviceUtil.getDeviceType());
            bodyDataObj.put("platformVersion", DeviceUtil.getOsVersion());
            bodyDataObj.put("deviceModel", DeviceUtil.getModel());

            if (bodyData != null) {
                bodyDataObj.put("customData", bodyData);
            } else {
                bodyDataObj.put("customData", "null");
            }

            request.httpManager.setRequestBody(bodyDataObj.toString());
            // execute is started on the UI thread, and this plugin receives the success and
            // failure callbacks.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // request.httpManager is read when the runnable runs, not when it is posted.
                    // So if a later send has replaced the field in between, that later manager is
                    // the one executed here.
                    request.httpManager.execute(BAppUpdate.this);
                }
            });
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("MAppUpdate", e);
        }
    }

    @Override
    public void requestSuccessed(HashMap<?,?> result) {
        // Success is reported only when the map has a responseCode that HttpUtil accepts and also
        // has a response. The code is parsed from its string form, so both "200" and Integer 200
        // pass.
        if (result.containsKey("responseCode") && HttpUtil.isSuccessHttpCode(Integer.parseInt(result.get("responseCode").toString()))) {
            try {
                JSONObject jsonResponseObj = null;
                if (result.containsKey("response")) {
                    String response = result.get("response").toString();
                    CallBackManager callBackManager = (CallBackManager)result.get("callBackManager");
                    // The response text must parse as a JSON object. A parse failure is reported
                    // and logged, and the callback gets no answer.
                    jsonResponseObj = new JSONObject(response);
                    callBackManager.getCallbackContext().success(jsonResponseObj);
                }
            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(tag, e);
            }
        }
    }

    @Override
    public void requestFailed(HashMap<?,?> result) {
        CallBackManager callBackManager = (CallBackManager)result.get("callBackManager");
        CallbackContext callbackContext = callBackManager.getCallbackContext();
        // The failure map must carry both callBackManager and responseCode; a missing key ends in
        // a NullPointerException before any error is sent.
        int responseCode = Integer.parseInt(result.get("responseCode").toString());

        // The error payload holds only the code, for example {"responseCode":404}.
        JSONObject jsonResponseObj = new JSONObject();
        try {
            jsonResponseObj.put("responseCode", responseCode);
        } catch (JSONException e) {
        	MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(tag, e);
        }
        callbackContext.error(jsonResponseObj);
    }

	/**
	 * Upload and download progress are not passed on to JavaScript.
	 */
	@Override
	public void requestSendDataSize(HashMap<?, ?> result, int percent, int totalKBytes, int elapseTime) {}

	@Override
	public void requestReceiveDataSize(HashMap<?, ?> result, int percent, int totalKBytes, int elapseTime) {}
}
