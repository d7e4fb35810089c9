/*
 * Connects the app to a custom push server and turns received push intents into notifications.
 * Requests go through requestServerData, which POSTs a JSON body to a URL chosen by RequestMethod;
 * the response handler saves the registration URL, feedback URL, device id and attribute list, and
 * later requests read them back. A registration or feedback request therefore finds its URL only
 * after getPushServiceInfo (DEFAULT_DATA) has succeeded once. Each bridge-facing call stores its
 * outcome or an {"error":{...}} object in returnData, which getResultData hands out, and reports
 * success or failure through the optional callback. pushProtocol collects the registration body
 * across several helper calls.
 */
package com.wellevel.mxp.module.pushnotification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.wellevel.mxp.module.comm.callback.KeyValuePair;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.wellevel.mxp.module.comm.http.TrustAllManager;
import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPNotificationChannel;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.push.MXPPushPlugin;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPushNotificationDMS extends MXPPushPlugin implements MXPPushPluginForBridgeIF{

    /**
     * Serves as the preference key, as the key read from server responses, and as the field name
     * getCustomServerData returns, so one spelling must match all three.
     */
    public static final String DEVICE_ATTR_LIST = "deviceAttrList";

    private static final String PROJECT_NAME = "MPushNotificationDMS";

    /**
     * Preference key for the registration endpoint; only a successful server response writes it,
     * and REGISTRATION_DATA requests read it.
     */
    public static final String PUSH_PREF_KEY_REG_URL = "registrationUrl";

    /**
     * Preference key for the server-assigned device id, which is saved from responses and sent
     * back in registration and feedback bodies.
     */
    public static final String PUSH_PREF_KEY_SERVER_DEVICE_ID = "deviceId";

    /**
     * Value of the silentPush extra, compared after lowercasing: "0" gives public lock-screen
     * visibility, "1" (below) gives secret, and any other value gives private.
     */
    public static final String SILENT_PUSH_DISABLED = "0";

    public static final String SILENT_PUSH_ENABLED = "1";

    /**
     * Holds the outcome of the most recent call and is overwritten by every call, including
     * asynchronous response handlers, so read it right after the matching callback.
     */
    private JSONObject returnData = null;

    /**
     * Static, so every instance shares it: true gives each notification a time-based id, false
     * gives every notification id 0, so each new one replaces the one before.
     */
    private static boolean multi = true;

    /**
     * Created again by setContext and lazily by methods that need it before a context is set.
     */
    MPushNotificationFeedbackDMS mPushFeedbackDMS  = null;

    /**
     * Fetched lazily from the application context in each method that needs it, because no
     * constructor sets it.
     */
    private MPushFeedbackPrefManager mPushPref = null;

    /**
     * Selects where requestServerData takes its URL: the configured server URL, the stored
     * registration URL, or the feedback helper's URL.
     */
    enum RequestMethod {
        DEFAULT_DATA, REGISTRATION_DATA, FEEDBACK_DATA
    }

    /**
     * Intent extra names are read through name(), so each constant must match the payload key
     * exactly, including case, as in "ImageUrl".
     */
    enum PushReceiveKey {
        title, body, ImageUrl, targetSvc ,pushReqId,silentPush
    }

    /**
     * JSON key names used in the registration body built in pushProtocol.
     */
    enum PushRegKey {
        deviceKey, deviceId, osType, appId, appVersion, fcmToken, apnsToken, pushUseFlag, deviceAttrList, custom
    }

    /**
     * Registration body built in steps by setRegistrationCustomInfo and then
     * setRegistrationInfoToJson. The latter fills deviceAttrList and pushUseFlag only when they
     * are absent, so callers replace this object before a fresh registration; otherwise old custom
     * values would still be sent.
     */
    JSONObject pushProtocol = new JSONObject();

    /**
     * Writes the shared static flag while holding the class lock.
     */
    private static synchronized void setMulti(boolean value) {
        multi = value;
    }

    @Override
    public void setContext(Context context) {
        // Replaces any existing feedback helper with one bound to the new context.
        super.setContext(context);
        mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
    }

    /**
     * Returns the live returnData object, which may be the result of a response handler that ran
     * after the call that triggered it.
     */
    @Override
    public JSONObject getResultData() {
        return returnData;
    }

    /**
     * Returns the field itself, so later puts into pushProtocol change the body that is sent.
     */
    private JSONObject getPushProtocol() {
        return pushProtocol;
    }

    /**
     * Builds the registration body and posts it to the stored registration URL. When push is off
     * or no project number is configured it returns without a callback and without touching
     * returnData.
     */
    private void sendRegistrationData(String fcmToken, String deviceKey, String appId, String apnsToken, MXPPushPluginForBridgeCallbackIF cbIF, String callbackId) {

        if (mPushPref == null) {
            mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
        }

        if(MxpBaseProperties.pushUse == false)
            return;

        if(MxpBaseProperties.gcmProjectNumber == null || "".equals(MxpBaseProperties.gcmProjectNumber)) {
            return;
        }

        JSONObject jsonObject = null;
        try {
            // setRegistrationInfoToJson returns true on every path that does not throw, so
            // jsonObject is pushProtocol unless an exception is raised.
            if (setRegistrationInfoToJson(fcmToken, deviceKey, appId)) {
                jsonObject = getPushProtocol();
            }
        } catch (PackageManager.NameNotFoundException nameNFE) {
            // Thrown when the package's own version info cannot be read; this is reported as
            // UNKNOWN_ERROR.
            MXPReportHandler.getInstance().reportException(nameNFE);
            LogUtil.log(PROJECT_NAME, nameNFE);

            JSONObject jsonObj = null;
            JSONObject jsonObjError = null;

            try {
                jsonObj = new JSONObject();
                jsonObjError = new JSONObject();
                jsonObj.put("responseCode", MXPPushPluginForBridgeIF.PushRegErr.UNKNOWN_ERROR.getCode());
                jsonObjError.put("error", jsonObj);
                returnData = jsonObjError;
                if(cbIF != null && callbackId != null)
                    cbIF.sendResult(false, callbackId);
            } catch (JSONException jsone) {
                MXPReportHandler.getInstance().reportException(jsone);
                LogUtil.log(PROJECT_NAME, jsone);
            }
        } catch (JSONException jsonE) {
            // A JSONException while filling the body is reported as INVALID_CUSTOM_DATA_ERROR, the
            // same code used for bad caller data.
            MXPReportHandler.getInstance().reportException(jsonE);
            LogUtil.log(PROJECT_NAME, jsonE);

            JSONObject jsonObj = null;
            JSONObject jsonObjError = null;

            try {
                jsonObj = new JSONObject();
                jsonObjError = new JSONObject();
                jsonObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                jsonObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
                jsonObjError.put("error", jsonObj);
                returnData = jsonObjError;
                if(cbIF != null && callbackId != null)
                    cbIF.sendResult(false, callbackId);
            } catch (JSONException jsone) {
                MXPReportHandler.getInstance().reportException(jsone);
                LogUtil.log(PROJECT_NAME, jsone);
            }
        }
        requestServerData(RequestMethod.REGISTRATION_DATA, jsonObject, cbIF, callbackId);
    }

    /**
     * Returns the device attribute list saved from an earlier server response, as
     * {"deviceAttrList":"<array text>"}. When push is off it only sends a failed callback and
     * leaves returnData as it was. It returns true on every path.
     */
    @Override
    public boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF cbIF, String callbackId) {

        if(MxpBaseProperties.pushUse == false) {
            cbIF.sendResult(false, callbackId);
            return true;
        }
        pushProtocol =  null;
        // Starts an empty registration body so that no earlier partial body is kept.
        pushProtocol = new JSONObject();

        if (mPushFeedbackDMS == null) {
            mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
        }
        if (mPushPref == null) {
            mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
        }
        String deviceAttList = mPushPref.getAttribute(DEVICE_ATTR_LIST);

        JSONObject jsonObj = new JSONObject();
        try {
            // The stored string is parsed as a JSON array and serialised again, so spacing is
            // normalised, e.g. stored [ "a" , "b" ] becomes ["a","b"]. A value that is not array
            // text throws and is handled below.
            jsonObj.put(DEVICE_ATTR_LIST, new JSONArray(deviceAttList).toString());
            returnData = jsonObj;
            if(cbIF != null && callbackId != null)
                cbIF.sendResult(true, callbackId);

        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);

            // On a parse failure the still-empty object is stored and success is reported anyway,
            // so the caller sees {} instead of an error.
            returnData = jsonObj;
            if(cbIF != null && callbackId != null)
                cbIF.sendResult(true, callbackId);
        }
        return true;
    }

    /**
     * Wraps one feedback event in the list format the feedback endpoint expects. Input
     * {"feedbackType":2,"actionInfo":"R1"} becomes {"deviceId":<stored
     * id>,"feedbackList":[{"feedbackType":2,"actionInfo":"R1","actionDateTime":<now>}]}. Every
     * path returns true, so the result is known only from returnData and the callback.
     */
    @Override
    public boolean sendFeedbackData(JSONObject jsObj, MXPPushPluginForBridgeCallbackIF cbIF, String callbackId) {
        if (mPushFeedbackDMS == null) {
            mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
        }
        if (mPushPref == null) {
            mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
        }
        String feedbackList_key = MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackList.name();
        String feedbackType_key = MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name();
        String actionInfo_key = MPushNotificationFeedbackDMS.pushFeedbackKey.actionInfo.name();

        JSONArray listFeedback = null;
        JSONObject feedback = null;
        JSONObject resultObj = new JSONObject();
        try {
            // Both keys are required; if either is missing an UnsupportedOperationException is
            // thrown and reported as CONNECTION_ERROR with no message.
            if (jsObj.has(feedbackType_key) && jsObj.has(actionInfo_key)) {
                resultObj.put("deviceId", mPushPref.getAttribute("deviceId"));
                feedback = new JSONObject();
                feedback.put(feedbackType_key, jsObj.get(feedbackType_key));
                feedback.put(actionInfo_key, jsObj.get(actionInfo_key));
                // The device's current time is added here, so any timestamp the caller sends is
                // not used.
                feedback.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionDateTime.name(), MPushUtil.getCurTime24Hour());
                listFeedback = new JSONArray();
                listFeedback.put(feedback);
                resultObj.put(feedbackList_key, listFeedback);
                LogUtil.log(PROJECT_NAME, "Push feedbackData Request = "+resultObj.toString());
            } else
                throw new UnsupportedOperationException("Required value is missing : check feedbackType and actionInfo value.");
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
            JSONObject jsonObj = null;
            JSONObject jsonObjError = null;

            try {
                jsonObj = new JSONObject();
                jsonObjError = new JSONObject();
                jsonObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                jsonObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
                jsonObjError.put("error", jsonObj);
                returnData = jsonObjError;
                if(cbIF != null && callbackId != null)
                    cbIF.sendResult(false, callbackId);

            } catch (JSONException jsone) {
                MXPReportHandler.getInstance().reportException(jsone);
                LogUtil.log(PROJECT_NAME, jsone);
            }
            return true;
        } catch (UnsupportedOperationException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
            JSONObject jsonObj = null;
            JSONObject jsonObjError = null;

            try {
                jsonObj = new JSONObject();
                jsonObjError = new JSONObject();
                jsonObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.CONNECTION_ERROR.getCode());
                jsonObjError.put("error", jsonObj);
                returnData = jsonObjError;
                if(cbIF != null && callbackId != null)
                    cbIF.sendResult(false, callbackId);
            } catch (JSONException jsone) {
                MXPReportHandler.getInstance().reportException(jsone);
                LogUtil.log(PROJECT_NAME, jsone);
            }
            return true;
        }
        // Reached only when the body was built; both error paths above have already returned.
        requestServerData(RequestMethod.FEEDBACK_DATA, resultObj, cbIF, callbackId);

        return true;
    }

    /**
     * Asks the configured push server for its settings, sending only appId and no callback. The
     * response handler then stores registrationUrl, feedbackUrl, deviceId and deviceAttrList,
     * which later registration and feedback requests depend on.
     */
    @Override
    public boolean getPushServiceInfo() {
        if (MxpBaseProperties.pushUse == false)
            return true;

        LogUtil.log(PROJECT_NAME, "getPushServiceInfo()");
        pushProtocol =  null;
        pushProtocol = new JSONObject();
        if (mPushFeedbackDMS == null) {
            mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // With a literal non-null key and a String value this put does not throw, so the empty
            // catch below is not reached in practice.
            jsonObject.put(PushRegKey.appId.name(), MxpBaseProperties.appId);
        } catch (JSONException e) {

        }
        // Default 통신
        requestServerData(RequestMethod.DEFAULT_DATA,jsonObject,null,null);

        return true;
    }

    /**
     * Sends jsonObj as a UTF-8 JSON POST to the URL chosen by method and passes the response to
     * the listener below. A missing or empty URL throws UnsupportedOperationException before any
     * network work; the catch at the end turns it into CONNECTION_ERROR with the message "<METHOD>
     * URL not found".
     */
    private void requestServerData(RequestMethod method, JSONObject jsonObj, final MXPPushPluginForBridgeCallbackIF cbIF, final String callbackid ) {
        if (mPushFeedbackDMS == null) {
            mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
        }
        if (mPushPref == null) {
            mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
        }

        String requestUrl = "";
        switch(method) {
            case DEFAULT_DATA:
                requestUrl = MxpBaseProperties.pushServerURL;
                break;

            case REGISTRATION_DATA:
                requestUrl = mPushPref.getAttribute(PUSH_PREF_KEY_REG_URL);
                break;

            case FEEDBACK_DATA:
                requestUrl = mPushFeedbackDMS.getFeedbackUrl();
                break;

            default:
                break;
        }
        // A null body is sent as "{}" rather than as an empty request.
        if (jsonObj == null) {
            jsonObj = new JSONObject();
        }
        MHttpManager httpMgr = new MHttpManager();
        try {
            if (requestUrl == null || "".equals(requestUrl)) {
                throw new UnsupportedOperationException(method.name() + " URL not found.");
            }
            httpMgr.setRequestMethod("POST");
            httpMgr.setRequestURL(requestUrl);
            httpMgr.setRequestHeader("Content-Type", "application/json");
            httpMgr.setPostData(new StringEntity(jsonObj.toString(), "utf-8"));
            LogUtil.log(PROJECT_NAME, "Send to custom push server : url - " + requestUrl);
            LogUtil.log(PROJECT_NAME, "Send to custom push server : data - " + jsonObj);


            // Every branch of the listener sets returnData and, when a callback exists, reports
            // true or false; the parameters are final so this anonymous class can capture them.
            httpMgr.execute(new KeyValuePair.RequestListener(){
                @Override
                public void requestSuccessed(HashMap<?, ?> responseMap) {
                    String response = null;
                    JSONObject jsonObject = null;
                    try {
                        if (responseMap != null) {
                            LogUtil.log(PROJECT_NAME, method.name() + " Response = " +responseMap.toString());
                        }

                        // Any exception in this handler, such as a missing "code" key, a non-JSON
                        // body or an unexpected type in the map, goes to the catch at the end,
                        // which reports it through requestFailed as a connection error.
                        if (HttpUtil.isSuccessHttpCode((Integer)responseMap.get("responseCode"))) {
                            if (responseMap.containsKey("response")) {
                                response = (String) responseMap.get("response");

                                jsonObject = new JSONObject(response);
                                returnData = jsonObject;

                                // getString throws when "code" is absent and turns a number into
                                // text, so a numeric 200 also counts as success here.
                                String code = jsonObject.getString("code");
                                // Success needs three things: an HTTP success status, a body whose
                                // "code" is "200", and no "error" key. Otherwise the parsed body
                                // stays in returnData and the callback gets false.
                                if (!jsonObject.has("error") && "200".equals(code)) {

                                    if (jsonObject.has(PUSH_PREF_KEY_REG_URL)) {
                                        String regUrl = jsonObject.getString(PUSH_PREF_KEY_REG_URL);
                                        String regUrlPref = mPushPref.getAttribute(PUSH_PREF_KEY_REG_URL);
                                        // Saved only when non-empty and different from the stored
                                        // value, so an empty string from the server never wipes a
                                        // URL already known.
                                        if (!"".equals(regUrl) && !regUrl.equals(regUrlPref)) {
                                            mPushPref.setAttribute(PUSH_PREF_KEY_REG_URL, regUrl);
                                        }
                                    }

                                    if (jsonObject.has("feedbackUrl")) {
                                        String fbUrl = jsonObject.getString("feedbackUrl");
                                        String fbUrlPref = mPushFeedbackDMS.getFeedbackUrl();
                                        if (!"".equals(fbUrl) && !fbUrl.equals(fbUrlPref)){
                                            mPushFeedbackDMS.setFeedbackUrl(fbUrl);
                                        }
                                    }

                                    if (jsonObject.has(PUSH_PREF_KEY_SERVER_DEVICE_ID)) {
                                        String devId = jsonObject.getString(PUSH_PREF_KEY_SERVER_DEVICE_ID);

                                            // Unlike the URLs, the device id is stored without any
                                            // check, so an empty value replaces one saved earlier.
                                            mPushPref.setAttribute(PUSH_PREF_KEY_SERVER_DEVICE_ID, devId);
                                    }

                                    if (jsonObject.has(DEVICE_ATTR_LIST)) {
                                        String attrList = jsonObject.getString(DEVICE_ATTR_LIST);

                                        // Stored as raw text; getCustomServerData later parses it
                                        // as a JSON array.
                                        mPushPref.setAttribute(DEVICE_ATTR_LIST, attrList);
                                        LogUtil.log(PROJECT_NAME, "DEVICE_ATTR_LIST=" + attrList);

                                    }

                                    if(cbIF != null && callbackid != null){
                                        cbIF.sendResult(true, callbackid);
                                    }
                                } else {
                                    if(cbIF != null && callbackid != null){
                                        cbIF.sendResult(false, callbackid);
                                    }
                                }

                            } else {
                                // HTTP success but no body: the raw response map, including its
                                // responseCode, becomes returnData.
                                JSONObject jsonObj = new JSONObject(responseMap);
                                returnData = jsonObj;
                                if(cbIF != null && callbackid != null){
                                    cbIF.sendResult(false, callbackid);
                                }
                            }
                        } else {
                            // For a non-success status with a body, the server's parsed body
                            // becomes returnData, so the caller sees the server's own error
                            // fields.
                            if (responseMap.containsKey("response")) {
                                response = (String) responseMap.get("response");
                                jsonObject = new JSONObject(response);
                                returnData = jsonObject;
                                if(cbIF != null && callbackid != null){
                                    cbIF.sendResult(false, callbackid);
                                }
                            }
                        }
                    } catch (Exception pe) {
                        LogUtil.log(PROJECT_NAME, pe);
                        requestFailed(responseMap);
                    }
                }

                @Override
                public void requestFailed(HashMap<?, ?> responseMap) {
                    JSONObject jsonObj = null;
                    JSONObject jsonObjError = null;

                    try {
                        jsonObjError = new JSONObject();
                        jsonObj = new JSONObject();
                        jsonObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.CONNECTION_ERROR.getCode());
                        jsonObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.CONNECTION_ERROR.getMessage());
                        jsonObjError.put("error", jsonObj);
                        returnData = jsonObjError;

                        if(cbIF != null && callbackid != null)
                            cbIF.sendResult(false, callbackid);
                    } catch (JSONException jsone) {
                        MXPReportHandler.getInstance().reportException(jsone);
                        LogUtil.log(PROJECT_NAME, jsone);
                    }
                }

                // Progress callbacks are not used.
                @Override
                public void requestReceiveDataSize(HashMap<?, ?> responseMap,
                                                   int done, int total, int statusCode) {

                }

                @Override
                public void requestSendDataSize(HashMap<?, ?> responseMap, int done,
                                                int total, int statusCode) {

                }
            });

        } catch (UnsupportedCharsetException ue) {
            MXPReportHandler.getInstance().reportException(ue);
            LogUtil.log(PROJECT_NAME, ue);
            JSONObject protocolError = null;
            JSONObject errorData = null;

            try {
                protocolError = new JSONObject();
                errorData = new JSONObject();

                protocolError.put("code", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                protocolError.put("message", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
                errorData.put("error", protocolError);
                returnData = errorData;

                if(cbIF != null && callbackid != null)
                    cbIF.sendResult(false, callbackid);
            } catch (JSONException jsone) {
                MXPReportHandler.getInstance().reportException(jsone);
                LogUtil.log(PROJECT_NAME, jsone);
            }
        } catch(UnsupportedOperationException ue) {
            MXPReportHandler.getInstance().reportException(ue);
            LogUtil.log(PROJECT_NAME, ue);
            JSONObject jsonOb2j = null;
            JSONObject jso2nOb2j = null;

            try {
                jsonOb2j = new JSONObject();
                jso2nOb2j = new JSONObject();
                jsonOb2j.put("code", MXPPushPluginForBridgeIF.PushRegErr.CONNECTION_ERROR.getCode());
                jsonOb2j.put("message", ue.getMessage());
                jso2nOb2j.put("error", jsonOb2j);
                returnData = jso2nOb2j;
                if(cbIF != null && callbackid != null)
                    cbIF.sendResult(false, callbackid);
            } catch (JSONException jsone) {
                MXPReportHandler.getInstance().reportException(jsone);
                LogUtil.log(PROJECT_NAME, jsone);
            }
        }
    }

    /**
     * Registers a new token only when auto registration or the push console is enabled.
     * pushServerUrl is not used, and with no callback the outcome appears only in returnData.
     */
    @Override
    public boolean onDeviceTokenReceive(String pushServerUrl, String fcmToken, String deviceKey, String appId) {
        if(MxpBaseProperties.autoRegistration || MxpBaseProperties.useDMSPushConsole) {
            sendRegistrationData(fcmToken, deviceKey, appId, "", null, null);
        }
        return true;
    }

    /**
     * Every received message is currently treated as this app's own.
     */
    private boolean isPushMessageMine(String senderId) {
        boolean isMine;

        LogUtil.log(PROJECT_NAME, "sender id (compareId) : " + senderId);

        isMine = true;

        return isMine;
    }

    /**
     * Resolves the notification icon by resource name after removing the last extension:
     * "drawable/push_icon.png" becomes "drawable/push_icon". With a null type the name must carry
     * its type prefix, so a bare "push_icon" resolves to 0 and the default icon is used.
     */
    private int getPushIconID(Intent intent, String notificationIconImage) {
        int iconId = 0;
        String iconName = notificationIconImage;
        if (iconName.contains(".")) {
            int extIndex = iconName.lastIndexOf('.');
            iconName = iconName.substring(0, extIndex);
        }
        iconId = context.getResources().getIdentifier(iconName, null, context.getPackageName());

        int defaultIconId;
        int ver = android.os.Build.VERSION.SDK_INT;
        // The material icon is chosen only when both the device and the app's target SDK are at
        // least Lollipop; getTargetVersion returning 0 forces the older "icon" drawable.
        if (ver >= android.os.Build.VERSION_CODES.LOLLIPOP && getTargetVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            defaultIconId = context.getResources().getIdentifier("material_push_icon", "drawable", context.getPackageName());
        } else {
            defaultIconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        }

        // fall back to the default icon when the given one is not found
        if (iconId <= 0) {
            iconId = defaultIconId;
        }

        return iconId;
    }

    private String getAlertTitle(Intent intent) {
        // With no title extra, the app's label is shown instead.
        String title = intent.getStringExtra(PushReceiveKey.title.name());

        if (title == null) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = context.getApplicationInfo();
            title = pm.getApplicationLabel(ai).toString();
        }

        return title;
    }

    private String getAlertText(Intent intent) {
        String text = intent.getStringExtra(PushReceiveKey.body.name());

        if (text == null) {
            text = "";
        }

        return text;
    }

    /**
     * Casting milliseconds to int keeps the low 32 bits, so ids can be negative: 1,700,000,000,000
     * ms becomes -807049216. With multi off the id is always 0.
     */
    @SuppressWarnings("static-access")
    private int getNotificationID() {
        int notifyID = 0;
        if (multi) {
            notifyID = (int) System.currentTimeMillis();
        }
        return notifyID;
    }

    @SuppressWarnings("rawtypes")
    private PendingIntent getPendingIntent(Intent intent, Class clazz, int notifyId) {
        PendingIntent pi;

        if (clazz == null) {
            clazz = Notification.class;
        }

        Intent i = new Intent(context, clazz);
        i.putExtras(intent.getExtras());

        String targetSvc = intent.getStringExtra(PushReceiveKey.targetSvc.name());
        i.putExtra(PushReceiveKey.targetSvc.name(), targetSvc);

        i.putExtra("isPush", true);
        // SINGLE_TOP lets an activity already on top receive the push through onNewIntent instead
        // of a second copy being started.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("pushNotificationId", notifyId);
        // The notification id is the request code, so different ids give separate PendingIntents.
        // FLAG_UPDATE_CURRENT replaces the extras when an id repeats, for example id 0 when multi
        // is off. An explicit mutability flag is needed on recent Android targets.
        pi = PendingIntent.getActivity(context, notifyId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return pi;
    }

    /**
     * Used only on the pre-Honeycomb path and by builders before Oreo; from Oreo on, the sound
     * comes from the notification channel.
     */
    private Uri getSoundURI(Intent intent) {
        Uri uri = null;

        // 사용자가 설정한 차임을 재생하지 않고 폰에 설정한 기본차임을 사용
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        return uri;
    }

    TrustManager[] trustAllCerts = new TrustManager[]{new TrustAllManager(null, true, true)};

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public final boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private InputStream getHTTPSInputStream(URL url) throws MalformedURLException, IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection httpconn = (HttpsURLConnection) url.openConnection();
        // getContent returns the body stream for ordinary content types; any other result is
        // rejected so the caller always receives an InputStream.
        Object conn = httpconn.getContent();

        if (!(conn instanceof InputStream)) {
            throw new IOException("URLConnection response is not instanceof InputStream");
        }

        return (InputStream) conn;
    }

    private InputStream getHTTPInputStream(URL url) throws MalformedURLException, IOException {
        Object conn = url.openConnection().getContent();

        if (!(conn instanceof InputStream)) {
            throw new IOException("URLConnection response is not instanceof InputStream");
        }

        return (InputStream) conn;
    }

    /**
     * Chooses the reader by URL scheme, ignoring case. Any other scheme, such as "ftp", throws
     * IOException, and a malformed string throws MalformedURLException; the caller in
     * getNotification catches both and shows the notification without a picture.
     */
    private InputStream getInputStream(String url) throws MalformedURLException, IOException, KeyManagementException, NoSuchAlgorithmException {
        URL ourl = new URL(url);

        if (ourl.getProtocol().equalsIgnoreCase("https")) {
            return getHTTPSInputStream(ourl);
        } else if (ourl.getProtocol().equalsIgnoreCase("http")) {
            return getHTTPInputStream(ourl);
        } else {
            throw new IOException("protocol in not invalidate");
        }
    }

    /**
     * Builds the notification for one push. Before Honeycomb it uses a bare Notification, with
     * sound or vibration chosen from the ringer mode and setLatestEventInfo called by reflection
     * because that method is no longer in the SDK. Later versions use a builder, with an optional
     * downloaded picture and lock-screen visibility. The picture download happens on the calling
     * thread, which is why onPushMessageReceive calls this from a worker thread.
     */
    @SuppressWarnings("deprecation")
    private Notification getNotification(Intent intent, String notificationIconImageName, PendingIntent pi) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        int iconID = getPushIconID(intent, notificationIconImageName);
        String title = getAlertTitle(intent);
        String text = getAlertText(intent);
        Uri uri = getSoundURI(intent);

        Notification notification = null;

        int ver = android.os.Build.VERSION.SDK_INT;


        if (ver < android.os.Build.VERSION_CODES.HONEYCOMB) {
            Method setLatestEventInfoMethod = null;
            notification = new Notification();
            notification.icon = iconID;
            notification.tickerText = title;
            notification.when = System.currentTimeMillis();

            AudioManager amanager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
            int ringerMode = amanager.getRingerMode();

            // In vibrate mode only vibration is added and in normal mode only the sound; silent
            // mode adds neither. Other values leave the notification with no sound or vibration.
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    //푸시수신시 아무러 소리도 나오지 않아야 한다.
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    break;

                case AudioManager.RINGER_MODE_NORMAL:
                    notification.sound = uri;
                    break;
            }

            setLatestEventInfoMethod = notification.getClass().getDeclaredMethod("setLatestEventInfo", new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});

            setLatestEventInfoMethod.invoke(notification, new Object[]{context, title, text, pi});
        } else {
            Notification.Builder builder = getNotificationBuilder(iconID, title, text, pi, uri);

            if (null == builder) {
                return null;
            }

            Bitmap imgUrl = null;
            // The picture is fetched only when an ImageUrl extra exists and the device is API 16
            // or higher; a download or decode failure leaves imgUrl null and the plain layout is
            // kept.
            if (intent.hasExtra(PushReceiveKey.ImageUrl.name()) && Build.VERSION.SDK_INT >= 16) {
                try {
                    imgUrl = BitmapFactory.decodeStream(getInputStream(intent.getStringExtra(PushReceiveKey.ImageUrl.name())));
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log(PROJECT_NAME, e);
                }

                if (imgUrl != null) {
                    Notification.BigPictureStyle bigStyle = new Notification.BigPictureStyle();
                    bigStyle.setBuilder(builder);

                    // The expanded view repeats the title and uses the body as summary text, so
                    // the text stays visible when the picture takes the content area.
                    bigStyle.setBigContentTitle(title);
                    bigStyle.setSummaryText(text);

                    bigStyle.bigPicture(imgUrl);

                    builder.setStyle(bigStyle);
                }
            }

            // Visibility can only be set from API 21; on older devices the silentPush extra has no
            // effect.
            if (intent.hasExtra(PushReceiveKey.silentPush.name()) && Build.VERSION.SDK_INT >= 21) {
                String silentPush = intent.getStringExtra(PushReceiveKey.silentPush.name());
                int visibility = Notification.VISIBILITY_PRIVATE;

                if (SILENT_PUSH_DISABLED.equals(silentPush.toLowerCase(Locale.ENGLISH))) {
                    visibility = Notification.VISIBILITY_PUBLIC;
                } else if (SILENT_PUSH_ENABLED.equals(silentPush.toLowerCase(Locale.ENGLISH))) {
                    visibility = Notification.VISIBILITY_SECRET;
                }

                builder.setVisibility(visibility);
            }

            // build() exists from API 16; the older getNotification() does the same before that.
            if (Build.VERSION.SDK_INT >= 16) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }

        }
        return notification;
    }

    /**
     * Before Oreo the builder sets vibration and the default sound itself. From Oreo on it posts
     * to the channel that MXPNotificationChannel returns, and only that channel's id is used here.
     * Both builders cancel the notification when it is tapped.
     */
    private Notification.Builder getNotificationBuilder(int iconId, String title, String text, PendingIntent pi, Uri uri) {
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            builder = new Notification.Builder(context)
                    .setSmallIcon(iconId)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setSound(uri);
        }else{
            MXPNotificationChannel mChannel = new MXPNotificationChannel(context.getApplicationContext());
            NotificationChannel nc = mChannel.createChannel();
            builder = new Notification.Builder(context, nc.getId())
                    .setSmallIcon(iconId)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
        }

        // JELLY_BEAN is API 16, so the timestamp is shown explicitly only on API 17 and above.
        if (Build.VERSION.SDK_INT >Build.VERSION_CODES.JELLY_BEAN) {
            builder.setShowWhen(true);
        }

        return builder;
    }

    /**
     * @param intent received push intent
     * @param clazz Activity launched from the notification
     * @param notificationIconImage icon resource file name
     */
    @Override
    @SuppressWarnings("rawtypes")
    public boolean onPushMessageReceive(final Intent intent, final Class clazz, final String notificationIconImage) {
        LogUtil.log(PROJECT_NAME,"MPushNotificationDMS onPushMessageReceive call");
        // Only intents carrying a "from" extra are handled; anything else is ignored and still
        // returns true.
        if (intent.hasExtra("from")) {
            String sender = intent.getStringExtra("from");
            final boolean isMine = isPushMessageMine(sender);

            LogUtil.log(PROJECT_NAME, "isMine : " + isMine);

            if (isMine) {
                try {
                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    final int notifyID = getNotificationID();

                    LogUtil.log(PROJECT_NAME, "notifyID : " + notifyID);

                    final PendingIntent pendingIntent = getPendingIntent(intent, clazz, notifyID);

                    // When the app is in the foreground no notification is posted; the pending
                    // intent is fired at once, opening the target activity with the push extras.
                    if(isSendDirectly()){
                        pendingIntent.send();
                    }else {
                        // The notification is built on a new thread because getNotification may
                        // download an image; failures there are only reported and logged.
                        Thread notiThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Notification notification = getNotification(intent, notificationIconImage, pendingIntent);
                                    notificationManager.notify(notifyID, notification);
                                } catch (Exception notificationEx) {
                                    MXPReportHandler.getInstance().reportException(notificationEx);
                                    LogUtil.log(PROJECT_NAME, notificationEx);
                                }
                            }
                        });
                        notiThread.start();
                    }

                    // Every extra is copied into JSON and saved under the notification id as text,
                    // the same key deletePushNotificationData later passes to removeSavedPushData.
                    if (MxpBaseProperties.usePushFeedback) {
                        JSONObject jsObj = new JSONObject();
                        Object value = null;

                        Set<String> keys = intent.getExtras().keySet();

                        for(String key : keys) {
                            value = intent.getExtras().get(key);

                            jsObj.put(key, value);
                        }

                        if (mPushFeedbackDMS == null) {
                            mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
                        }
                        mPushFeedbackDMS.receivedPushDataSaveToFile(String.valueOf(notifyID), jsObj);

                        JSONObject feedbackObj = new JSONObject();
                        feedbackObj.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionDateTime.name(), MPushUtil.getCurTime24Hour());
                        // Feedback type 1 is recorded for each received push; actionInfo is the
                        // pushReqId only when the payload has one.
                        feedbackObj.put(MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name(), 1);

                        if (jsObj.has("pushReqId")) {
                            String pushReqId = jsObj.getString("pushReqId");
                            feedbackObj.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionInfo.name(), pushReqId);
                        }
                        // A second clock read is used, so the feedback key stays time-based even
                        // when multi is off and notifyID is 0.
                        int feedbackId = (int)System.currentTimeMillis();
                        mPushFeedbackDMS.makeFeedbackDataSaveToFile(String.valueOf(feedbackId),feedbackObj);

                        // Stored feedback is sent from a separate thread, so the receive path does
                        // not wait on the network.
                        Thread feedbackThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mPushFeedbackDMS.sendPushFeedbackData();
                            }
                        });
                        feedbackThread.start();
                    }
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log(PROJECT_NAME, e);
                }
            }
        }

        return true;
    }

    /**
     * @param intent
     * @param activity callback 함수를 호출하기 위한 Activity
     */
    @Override
    public boolean onPushMessageNotify(MXPBaseActivity activity, Intent intent) {
        // Passes a tapped or foreground push to the web layer. Every extra except the internal
        // isNewIntent, isPush and loadUrlTimeoutValue becomes one JSON object that is written
        // directly into the script. Extras {title:"Hi", isPush:true, pushReqId:"R1"} give
        // Mxp.fireMessageEvent('push', {"title":"Hi","pushReqId":"R1"}, false); key order may
        // vary.
        LogUtil.log(PROJECT_NAME, "excutePushNotificationCB Called ");
        try {
            JSONObject jsObj = new JSONObject();
            Object value = null;

            Set<String> keys = intent.getExtras().keySet();

            for(String key : keys) {
                if(!key.equals("isNewIntent") &&  !key.equals("isPush") && !key.equals("loadUrlTimeoutValue")){
                    value = intent.getExtras().get(key);
                    jsObj.put(key, value);
                }
            }
            String payload = jsObj.toString();

            LogUtil.log(PROJECT_NAME,"pushNotificationCallBack(" + payload + ")");
            activity.sendJavascript("Mxp.fireMessageEvent('push', " + payload + ", false);");

        }catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
        }  catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
        }

        return true;
    }

    private boolean setDefaultInfoToJson(String appId) throws JSONException{
        pushProtocol.put(PushRegKey.appId.name(), appId);
        return true;
    }

    /**
     * Writes the fixed registration fields on every call and always sends apnsToken as "".
     * deviceId is "" until a server response has stored one, which marks a first registration.
     * deviceAttrList and pushUseFlag are filled only when absent, so values set earlier by
     * setRegistrationCustomInfo are kept and the flag otherwise defaults to "Y".
     */
    private boolean setRegistrationInfoToJson(String fcmToken, String deviceKey, String appId)
            throws PackageManager.NameNotFoundException, JSONException {
        String appVersionName;
        String deviceId;

        // The version name comes from the package manager, and NameNotFoundException reaches
        // sendRegistrationData, which reports it as UNKNOWN_ERROR.
        appVersionName = MXPApplication.getContext().getPackageManager().getPackageInfo(MXPApplication.getContext().getPackageName(), 0).versionName;

        pushProtocol.put(PushRegKey.appId.name(), appId);
        pushProtocol.put(PushRegKey.deviceKey.name(), deviceKey);
        pushProtocol.put(PushRegKey.osType.name(), "android");
        pushProtocol.put(PushRegKey.appVersion.name(), appVersionName);
        pushProtocol.put(PushRegKey.fcmToken.name(), fcmToken);
        pushProtocol.put(PushRegKey.apnsToken.name(), "");

        if (mPushPref == null) {
            mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
        }
        deviceId = mPushPref.getAttribute(PUSH_PREF_KEY_SERVER_DEVICE_ID);
        if (deviceId == null) {
            deviceId = "";
        }

        pushProtocol.put(PushRegKey.deviceId.name(), deviceId);

        if (!pushProtocol.has(PushRegKey.deviceAttrList.name())) {
            pushProtocol.put(PushRegKey.deviceAttrList.name(), "");
        }

        if (!pushProtocol.has(PushRegKey.pushUseFlag.name())) {
            pushProtocol.put(PushRegKey.pushUseFlag.name(), "Y");
        }

        return true;
    }

    /**
     * Returns 0 when no ApplicationInfo is available, which makes every target-version check fail.
     */
    private int getTargetVersion(){
        ApplicationInfo appInfo = context.getApplicationInfo();
        if(appInfo != null) {
            return appInfo.targetSdkVersion;
        }
        return 0;
    }

    /**
     * Re-registers with caller-supplied custom fields. It needs push to be enabled and a non-empty
     * stored device token. pushServerUrl is not used. A true return only means the request was
     * issued; the outcome comes later through the callback. When push is off, false is returned
     * without calling the callback.
     */
    @Override
    public boolean onUpdateRegistration(String pushServerUrl, String fcmToken, String deviceKey, String appId, JSONObject jsonObj, final MXPPushPluginForBridgeCallbackIF cbIF, final String callbackId) {
        try {
            if (MxpBaseProperties.pushUse == false) {
                JSONObject jsObj = null;
                jsObj = new JSONObject();
                JSONObject jsObjError = new JSONObject();

                jsObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getCode());
                jsObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                jsObjError.put("error", jsObj);
                returnData = jsObjError;

                return false;
            }

            if (MxpBaseProperties.deviceToken != null && !"".equals(MxpBaseProperties.deviceToken)) {
                // A new body is started before the custom fields are applied, so values from an
                // earlier update do not block the defaults or leak into this request.
                pushProtocol =  null;
                pushProtocol = new JSONObject();

                setRegistrationCustomInfo(jsonObj);
                sendRegistrationData(fcmToken, deviceKey, appId, "", cbIF, callbackId);
            } else {
                JSONObject jsObj = null;
                jsObj = new JSONObject();
                JSONObject jsObjError = new JSONObject();

                jsObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.INVALID_DEVICE_TOKEN_ERROR.getCode());
                jsObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.INVALID_DEVICE_TOKEN_ERROR.getMessage());
                jsObjError.put("error", jsObj);
                returnData = jsObjError;
                if(cbIF != null)
                    cbIF.sendResult(false, callbackId);
                return false;
            }
        } catch (Throwable e) {
            MXPReportHandler.getInstance().reportException(e);
            return false;
        }
        return true;
    }

    /**
     * Removes the saved payload for one notification and, only if that succeeds, cancels the
     * notification with the same id. The key is the id as text, e.g. -807049216 becomes
     * "-807049216", matching how onPushMessageReceive saved it.
     */
    @Override
    public boolean deletePushNotificationData(int pushNotificationID) {
        boolean result = false;

        try {
            if (!MxpBaseProperties.pushUse) {
                JSONObject jsObj = null;
                jsObj = new JSONObject();
                JSONObject jsObjError = new JSONObject();

                jsObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getCode());
                jsObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                jsObjError.put("error", jsObj);
                returnData = jsObjError;

                return false;
            }

            result = mPushFeedbackDMS.removeSavedPushData(String.valueOf((pushNotificationID)));

            if (result) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(pushNotificationID);
            }
        } catch (Throwable e) {
            MXPReportHandler.getInstance().reportException(e);
            result = false;
        }

        return result;
    }

    /**
     * Moves caller data into the registration body: deviceAttrList is copied as text, pushUseFlag
     * is normalised, and every other key goes into a nested "custom" object.
     * {"pushUseFlag":"n","dept":"A","deviceAttrList":"[1]"} gives deviceAttrList "[1]",
     * pushUseFlag "N" and custom {"dept":"A"}.
     */
    @SuppressWarnings("rawtypes")
    private void setRegistrationCustomInfo(JSONObject customJsobj) throws JSONException{
        JSONObject jsObj = null;
        String jsObjKey = null;

        if (customJsobj.has(PushRegKey.deviceAttrList.name())) {
            // getString turns a JSON array into its text, so an array or a string both end up as
            // string fields.
            pushProtocol.put(PushRegKey.deviceAttrList.name(), customJsobj.getString(PushRegKey.deviceAttrList.name()));
        }

        if (customJsobj.has(PushRegKey.pushUseFlag.name())) {
            String pushUseFlag = customJsobj.getString(PushRegKey.pushUseFlag.name());
            // "n" in any case becomes "N" and any other non-empty value, such as "yes", becomes
            // "Y"; an empty string is stored unchanged.
            if (pushUseFlag != null && !"".equals(pushUseFlag)) {
                if (pushUseFlag.equalsIgnoreCase("N")) {
                    pushUseFlag = "N";
                } else {
                    pushUseFlag = "Y";
                }
            }
            pushProtocol.put(PushRegKey.pushUseFlag.name(), pushUseFlag);
        }

        Iterator keys= customJsobj.keys();
        jsObj = new JSONObject();
        while(keys.hasNext()) {
            jsObjKey = (String) keys.next();
            if (!jsObjKey.equals(PushRegKey.deviceAttrList.name()) && !jsObjKey.equals(PushRegKey.pushUseFlag.name())) {
                jsObj.put(jsObjKey, customJsobj.get(jsObjKey));
            }
        }

        // "custom" is left out completely when no other keys remain, rather than sent as an empty
        // object.
        if(jsObj.length()>0) {
            pushProtocol.put(PushRegKey.custom.name(),jsObj);
        }
    }

    /**
     * Decides whether the app counts as being in the foreground; the check used depends on the API
     * level.
     */
    private boolean isSendDirectly(){
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return isSendDirectlyOverLolipop();
        }
        else
        {
            return isSendDirectlyUnderLolipop();
        }
    }

    /**
     * True when any process marked foreground lists this package, which also covers processes
     * shared with other packages.
     */
    private boolean isSendDirectlyOverLolipop(){

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        for(ActivityManager.RunningAppProcessInfo appProcess : procInfos){
            if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                String foreApps[] = appProcess.pkgList;
                for(String activeApp : foreApps){
                    if(activeApp.equals(context.getPackageName()))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks only at the newest task and is true only when its top activity is also its root
     * activity and belongs to this app, so a deeper activity stack counts as not foreground.
     */
    private boolean isSendDirectlyUnderLolipop(){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);

        if(tasks != null){
            ActivityManager.RunningTaskInfo task = tasks.get(0);

            String packageName = task.topActivity.getPackageName();

            if(task.topActivity.getClassName().equals(task.baseActivity.getClassName())
                    && packageName.equals(context.getPackageName())){
                return true;
            }
        }

        return false;
    }

    /**
     * badgeNumber is not used; every path that does not throw ends with
     * PUSH_NOT_SUPPORT_FUNCTION_ERROR in returnData, and the method always returns false.
     */
    @Override
    public boolean setPushBadgeNumber(int badgeNumber){
        try {
            if (!MxpBaseProperties.pushUse) {
                JSONObject jsObj = null;
                jsObj = new JSONObject();
                JSONObject jsObjError = new JSONObject();

                jsObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getCode());
                jsObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                jsObjError.put("error", jsObj);
                returnData = jsObjError;
            }

            JSONObject jsObj = new JSONObject();
            JSONObject jsObjError = new JSONObject();
            jsObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getCode());
            jsObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getMessage());
            jsObjError.put("error", jsObj);
            returnData = jsObjError;

        } catch (Throwable e) {
            MXPReportHandler.getInstance().reportException(e);
        }
        return false;
    }

    @Override
    public boolean getPushNoticationNumber(){
        boolean result = false;

        try {
            if (!MxpBaseProperties.pushUse) {
                JSONObject jsObj = null;
                jsObj = new JSONObject();
                JSONObject jsObjError = new JSONObject();

                jsObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getCode());
                jsObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                jsObjError.put("error", jsObj);
                returnData = jsObjError;
            }

            // The count comes from the feedback helper's saved data and is returned as
            // {"pushNotificationNumber":cnt}.
            int cnt = mPushFeedbackDMS.getRemainingNotificationCount();
            JSONObject jsObj = new JSONObject();
            jsObj.put("pushNotificationNumber", cnt);
            returnData = jsObj;
            result = true;
        } catch (Throwable e) {
            MXPReportHandler.getInstance().reportException(e);
        }

        return result;
    }

    /**
     * Changes the static flag for all instances and for later notifications only; passing false
     * makes every later notification use id 0, so each replaces the previous one.
     */
    @Override
    public boolean setPushMultiNotification(boolean value) {
        boolean result = false;

        JSONObject jsonObjError = null;
        JSONObject jsonObj = null;

        try {

            if (!MxpBaseProperties.pushUse) {
                jsonObjError = new JSONObject();
                jsonObj = new JSONObject();
                jsonObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getCode());
                jsonObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                jsonObjError.put("error", jsonObj);
                returnData = jsonObjError;

                return false;
            }

            setMulti(value);
            result = true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
        }
        return result;
    }

    @Override
    public boolean deleteAllPushNotificationData() {
        boolean result = false;

        JSONObject jsonObj = null;
        JSONObject jsonObjError = null;

        try {

            if (MxpBaseProperties.pushUse == false) {
                jsonObj = new JSONObject();
                jsonObjError = new JSONObject();

                jsonObj.put("code", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getCode());
                jsonObj.put("message", MXPPushPluginForBridgeIF.PushRegErr.NOT_SUPPORT_ERROR.getMessage());

                jsonObjError.put("error", jsonObj);
                returnData = jsonObjError;
                return false;
            }
            // Notifications are cancelled only when clearing the saved data succeeds; cancelAll
            // removes every notification this app has posted, not only push ones.
            result = mPushFeedbackDMS.clearAll();

            if (result) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
            result = false;
        }
        return result;
    }

    /**
     * Kept for the plugin interface; it does nothing and always returns true.
     */
    @Override
    @Deprecated
    public boolean onPushServerRegist(HashMap map){
        return true;
    }
}
