/*
 * Registers this device's push token with a push server and turns incoming push intents into
 * Android notifications, or into an immediate launch of the app when it is already in front. It
 * also passes opened pushes to the web page as a JavaScript event. On registration,
 * onDeviceTokenReceive or onUpdateRegistration fills the shared pushProtocol object through
 * setRegistrationCustomInfo and makeJsonProtocol, sendToThirdServer posts it as JSON, and a
 * listener parses the reply. Most bridge methods report their outcome by replacing the shared
 * returnData field, which getResultData exposes, and by passing a success flag to the bridge
 * callback. setContext must run before anything that uses context or mPushFeedback.
 */
package com.wellevel.mxp.module.pushnotification;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance state (returnData, pushProtocol, mPushFeedback) is shared between the bridge calls
 * and the HTTP listener, while the multi flag is static and therefore shared by every instance.
 */
public class MPushNotification extends MXPPushPlugin implements MXPPushPluginForBridgeIF {
    static final private String PROJECT_NAME = "MPushNotification";
    /**
     * Holds the result of the latest operation: either a server reply or an object shaped
     * {"error":{"code":...,"message":...}}. Each operation and the HTTP listener overwrite it, so
     * getResultData shows whichever finished last.
     */
    private JSONObject returnData = null;
    /**
     * Stays null until setContext runs, so the feedback-related methods need setContext to have
     * been called first.
     */
    MPushNotificationFeedback mPushFeedback = null;
    /**
     * Registration body built up over several calls: onUpdateRegistration replaces it with a fresh
     * object, setRegistrationCustomInfo adds the optional keys, and makeJsonProtocol adds the
     * fixed keys just before posting.
     */
    JSONObject pushProtocol = new JSONObject();
    /**
     * Static, so a value set through one instance applies to notifications posted by every
     * instance; getNotificationID reads it.
     */
    private static boolean multi = true; // 기본 동작은 multi
    TrustManager[] trustAllCerts = new TrustManager[] {new TrustAllManager(null, true, true)};

    /**
     * Despite its name, this verifier hands each check to the platform's default
     * HttpsURLConnection hostname verifier, so it accepts exactly the hosts the default accepts.
     */
    final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public final boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public MPushNotification() {
    }

    /**
     * Synchronized on the class, so two writers cannot interleave; getNotificationID reads the
     * field without taking the lock.
     */
    private static synchronized void setMulti(boolean multi) {
        MPushNotification.multi = multi;
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        mPushFeedback = new MPushNotificationFeedback(context);
    }

    @Override
    public JSONObject getResultData() {
        return this.returnData;
    }

    private JSONObject getPushProtocol() {
        return pushProtocol;
    }

    /**
     * Builds the registration body and posts it as JSON to url. A 2xx reply whose body has no
     * "error" key counts as success and may update the stored feedback URL; every other outcome
     * stores an error or the raw reply in returnData and reports false. Exceptions raised while
     * building the request are turned into error objects by the catch blocks below.
     */
    private void sendToThirdServer(final String url, final String deviceToken, final String deviceId,
                                   final String serviceId, final MXPPushPluginForBridgeCallbackIF callback,
                                   final String callbackId) {
        // This exit and the next one leave returnData untouched and never call the callback, so a
        // caller waiting on callbackId gets no answer.
        if (!MxpBaseProperties.pushUse) {
            return;
        }
        if (MxpBaseProperties.gcmProjectNumber == null || "".equals(MxpBaseProperties.gcmProjectNumber)) {
            return;
        }
        MHttpManager httpManager = new MHttpManager();
        try {
            httpManager.setRequestMethod("POST");
            httpManager.setRequestURL(url);
            httpManager.setRequestHeader("Content-Type", "application/json");
            JSONObject pushData = null;
            // makeJsonProtocol either returns true or throws, so pushData here is always the
            // shared pushProtocol. A throw skips the request and lands in the matching catch
            // below.
            if (makeJsonProtocol(deviceToken, deviceId, serviceId)) {
                pushData = getPushProtocol();
            }
            if (pushData != null) {
                LogUtil.log(PROJECT_NAME, "Push registration Request = " + pushData.toString());
            }
            // The body is the JSON text of pushProtocol, encoded as UTF-8.
            httpManager.setPostData(new StringEntity(pushData.toString(), "utf-8"));

            // The outcome is delivered only through this listener; nothing after execute reads it.
            httpManager.execute(new KeyValuePair.RequestListener() {

                @Override
                public void requestSuccessed(HashMap<?, ?> aResultmap) {
                    try {
                        if (aResultmap != null) {
                            LogUtil.log(PROJECT_NAME, "Push registration Response = " + aResultmap.toString());
                        }
                        // HttpUtil decides what counts as a success code. A body that is not valid
                        // JSON throws, and the catch below sends it to requestFailed.
                        if (HttpUtil.isSuccessHttpCode((Integer) aResultmap.get("responseCode"))) {
                            if (aResultmap.containsKey("response")) {
                                String serverString = (String) aResultmap.get("response");
                                JSONObject returnData = new JSONObject(serverString);
                                MPushNotification.this.returnData = returnData;

                                // A server can answer with a success HTTP code and still signal
                                // failure through an "error" key, which is reported as false to
                                // the callback.
                                if (returnData.has("error")) {
                                    if (callback != null && callbackId != null) {
                                        callback.sendResult(false, callbackId);
                                    }
                                } else {
                                    /* feedback url 저장 */
                                    if (returnData.has("feedback-url")) {
                                        String url = returnData.getString("feedback-url");
                                        String feedbackUrl = mPushFeedback.getFeedbackUrl();
                                        // The URL is written only when it is non-empty and differs
                                        // from the one already stored, so repeated registrations
                                        // do not rewrite the same value.
                                        if (!"".equals(url) && !url.equals(feedbackUrl)) {
                                            mPushFeedback.setFeedbackUrl(url);
                                        }
                                    }
                                    if (callback != null && callbackId != null) {
                                        callback.sendResult(true, callbackId);
                                    }
                                }
                            } else {
                                // A success code with no body: the whole result map is wrapped as
                                // JSON and reported as a failure.
                                JSONObject returnData = new JSONObject(aResultmap);
                                MPushNotification.this.returnData = returnData;
                                if (callback != null && callbackId != null) {
                                    callback.sendResult(false, callbackId);
                                }
                            }
                        } else {
                            // With a non-success code, returnData is replaced and the callback is
                            // told false only when a body exists; with no body, neither happens.
                            if (aResultmap.containsKey("response")) {
                                String serverString = (String) aResultmap.get("response");
                                JSONObject returnData = new JSONObject(serverString);
                                MPushNotification.this.returnData = returnData;
                                if (callback != null && callbackId != null) {
                                    callback.sendResult(false, callbackId);
                                }
                            }
                        }
                        return;
                    } catch (Exception e) {
                        LogUtil.log(PROJECT_NAME, e);
                        // Any parse or cast error while handling a reply ends in the same
                        // connection-error result as a transport failure.
                        requestFailed(aResultmap);
                    }
                }

                @Override
                public void requestFailed(HashMap<?, ?> aResultmap) {
                    try {
                        JSONObject returnData = new JSONObject();
                        JSONObject errorData = new JSONObject();
                        errorData.put("code", PushRegErr.CONNECTION_ERROR.getCode());
                        errorData.put("message", PushRegErr.CONNECTION_ERROR.getMessage());
                        returnData.put("error", errorData);

                        MPushNotification.this.returnData = returnData;
                        if (callback != null && callbackId != null) {
                            callback.sendResult(false, callbackId);
                        }
                    } catch (JSONException e) {
                        MXPReportHandler.getInstance().reportException(e);
                        LogUtil.log(PROJECT_NAME, e);
                    }
                }

                @Override
                public void requestReceiveDataSize(HashMap<?, ?> aResultmap, final int totalReceiveSize,
                                                   final int totalSendSize, final int retryCount) {

                }

                @Override
                public void requestSendDataSize(HashMap<?, ?> aResultmap, final int totalReceiveSize,
                                                final int totalSendSize, final int retryCount) {

                }

            });
        } catch (JSONException e) {
            // A JSON failure while building the body is reported to the page as
            // INVALID_CUSTOM_DATA_ERROR, and the callback is told false.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
            JSONObject protocolError = new JSONObject();
            JSONObject returnData = new JSONObject();
            try {
                protocolError.put("code", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                protocolError.put("message", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
                returnData.put("error", protocolError);
                this.returnData = returnData;

                if (callback != null && callbackId != null) {
                    callback.sendResult(false, callbackId);
                }
            } catch (JSONException e2) {
                MXPReportHandler.getInstance().reportException(e2);
                LogUtil.log(PROJECT_NAME, e2);
            }
        } catch (UnsupportedCharsetException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
            JSONObject protocolError = new JSONObject();
            JSONObject returnData = new JSONObject();
            try {
                protocolError.put("code", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                protocolError.put("message", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
                returnData.put("error", protocolError);
                this.returnData = returnData;

                if (callback != null && callbackId != null) {
                    callback.sendResult(false, callbackId);
                }
            } catch (JSONException e2) {
                MXPReportHandler.getInstance().reportException(e2);
                LogUtil.log(PROJECT_NAME, e2);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Raised by makeJsonProtocol when the app's own package info cannot be read. Unlike
            // the other branches, this error object stores the code under "responseCode" and has
            // no message.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
            JSONObject error = new JSONObject();
            JSONObject returnData = new JSONObject();
            try {
                error.put("responseCode", PushRegErr.UNKNOWN_ERROR.getCode());
                returnData.put("error", error);
                this.returnData = returnData;

                if (callback != null && callbackId != null) {
                    callback.sendResult(false, callbackId);
                }
            } catch (JSONException e2) {
                MXPReportHandler.getInstance().reportException(e2);
                LogUtil.log(PROJECT_NAME, e2);
            }
        }
    }

    @Override
    public boolean onDeviceTokenReceive(String apiUrl, String deviceToken, String deviceId, String serviceId) {
        if (!MxpBaseProperties.autoRegistration) {
            return true;
        }
        sendToThirdServer(apiUrl, deviceToken, deviceId, serviceId, null, null);
        return true;
    }

    @Override
    public boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF callback, String callbackID) {
        JSONObject returnData = new JSONObject();
        JSONObject error = new JSONObject();

        try {
            error.put("code", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getCode());
            error.put("message", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getMessage());
            returnData.put("error", error);

            this.returnData = returnData;
        } catch (JSONException e) {
        }
        callback.sendResult(false, callbackID);
        return true;
    }

    /* In Android, Unsupported */
    @Override
    public boolean sendFeedbackData(JSONObject feedbackData, MXPPushPluginForBridgeCallbackIF callback, String callbackID) {
        JSONObject returnData = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("code", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getCode());
            error.put("message", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getMessage());
            returnData.put("error", error);

            this.returnData = returnData;
        } catch (JSONException e) {
        }
        callback.sendResult(false, callbackID);
        return true;
    }

    /**
     * Compares the message's from extra with the gcm_defaultSenderId string resource.
     * getIdentifier returns 0 when that resource does not exist, and senderID then keeps its
     * initial value.
     */
    private boolean isPushMessageMine(String from) {
        String senderID = "";
        int senderIDResID = context.getResources()
                .getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
        if (senderIDResID > 0) {
            senderID = context.getResources().getString(senderIDResID);
        }
        if (senderID.equals(from)) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the small icon in three steps: pushIconImg with any extension removed, then a
     * fallback drawable picked by API level, then an Image extra that overrides both when it
     * resolves. No type is passed in the first lookup, so pushIconImg must carry its own type.
     * Example: "drawable/bell.png" is looked up as "drawable/bell".
     */
    private int getPushIconID(Intent aIntent, String pushIconImg) {
        int pushResultIconID = 0;
        if (pushIconImg.contains(".")) {
            pushIconImg = pushIconImg.substring(0, pushIconImg.lastIndexOf('.'));
        }

        int iconID = context.getResources().getIdentifier(pushIconImg, null, context.getPackageName());
        // The material_push_icon fallback is used only when the device runs API 21 or later and
        // the app also targets 21 or later; in every other case the "icon" drawable is the
        // fallback.
        if (Build.VERSION.SDK_INT >= 21 && getTargetVersion() >= 21) {
            int defaultIconID = context.getResources().getIdentifier("material_push_icon", "drawable",
                    context.getPackageName());
            pushResultIconID = (iconID > 0) ? iconID : defaultIconID;
        } else {
            int defaultIconID = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
            pushResultIconID = (iconID > 0) ? iconID : defaultIconID;
        }

        // A non-empty Image extra is looked up as a drawable with its extension removed, for
        // example "star.png" becomes "star". It replaces the earlier choice only when found; an
        // unknown name keeps the previous result.
        String iconName = aIntent.getStringExtra(MPushNotification.PushReceiveKey.Image.name());
        if ((iconName != null) && (iconName.length() > 0)) {
            if (iconName.contains(".")) {
                iconName = iconName.substring(0, iconName.lastIndexOf('.'));
            }
            iconID = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (iconID > 0) {
                pushResultIconID = iconID;
            }
        }
        return pushResultIconID;
    }

    /**
     * Falls back to the app's label only when the AlertTitle extra is missing; an empty-string
     * title is kept as it is.
     */
    private String getAlertTitle(Intent aIntent) {
        String title = aIntent.getStringExtra(MPushNotification.PushReceiveKey.AlertTitle.name());
        if (title == null) {
            PackageManager pm = context.getPackageManager();
            title = pm.getApplicationLabel(context.getApplicationInfo()).toString();
        }
        return title;
    }

    private String getAlertText(Intent aIntent) {
        // A missing AlertText becomes an empty string, so the builder never receives null content
        // text.
        String text = aIntent.getStringExtra(MPushNotification.PushReceiveKey.AlertText.name());
        if (text == null) {
            text = "";
        }
        return text;
    }

    /**
     * With multi on, the ID is the current time in milliseconds cast to int, which keeps the low
     * 32 bits and may be negative. Each notification then usually gets its own ID. With multi off,
     * every notification uses ID 0, so each new one replaces the last and its feedback entry is
     * saved under "0".
     */
    private int getNotificationID() {
        boolean isMulti = multi;
        int notificationID = 0;
        if (isMulti) {
            notificationID = (int) System.currentTimeMillis();
        }
        return notificationID;
    }

    /**
     * Copies all extras of the push into an activity intent for aClass and adds isPush and
     * pushNotificationId. The notification ID doubles as the request code, which keeps intents for
     * different notifications apart. When an ID is reused (multi off), FLAG_UPDATE_CURRENT
     * replaces the older extras, and FLAG_IMMUTABLE fixes the extras once the intent is issued.
     */
    private PendingIntent getPendingIntent(Intent aIntent, Class<?> aClass, int aNotificationID) {
        Class<?> clazz = aClass;
        if (aClass == null) {
            clazz = Notification.class;
        }
        Intent nIntent = new Intent(context, clazz);
        nIntent.putExtras(aIntent.getExtras());
        nIntent.putExtra("isPush", true);
        nIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        nIntent.putExtra("pushNotificationId", aNotificationID);
        PendingIntent contentIntent = PendingIntent.getActivity(context, aNotificationID, nIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

    /**
     * Defaults to the system notification sound. A non-empty Sound extra that names a raw resource
     * becomes an android.resource URI built from the package and resource ID; for example,
     * "chime.mp3" is looked up as raw "chime". A name that does not resolve keeps the default
     * sound.
     */
    private Uri getSoundURI(Intent aIntent) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String soundName = aIntent.getStringExtra(MPushNotification.PushReceiveKey.Sound.name());
        if ((soundName != null) && (soundName.length() > 0)) {
            if (soundName.contains(".")) {
                soundName = soundName.substring(0, soundName.lastIndexOf('.'));
            }

            int soundId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (soundId > 0) {
                soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
                        + soundId);
            }
        }
        return soundUri;
    }

    /**
     * Opens the connection and returns the body stream from getContent. No custom socket factory
     * or verifier is set here, so the connection's defaults apply. Any content object that is not
     * a stream becomes an IOException.
     */
    private InputStream getHTTPSInputStream(URL paramURL) throws MalformedURLException, IOException,
            KeyManagementException, NoSuchAlgorithmException {
        InputStream instr = null;
        HttpsURLConnection urlConnection = (HttpsURLConnection) paramURL.openConnection();

        Object content = urlConnection.getContent();
        if (content instanceof InputStream) {
            instr = (InputStream) content;
        } else {
            throw new IOException("URLConnection response is not instanceof InputStream");
        }
        return instr;
    }

    private InputStream getHTTPInputStream(URL paramURL) throws MalformedURLException, IOException {
        InputStream instr = null;
        URLConnection urlConnection = paramURL.openConnection();

        Object content = urlConnection.getContent();
        if (content instanceof InputStream) {
            instr = (InputStream) content;
        } else {
            throw new IOException("URLConnection response is not instanceof InputStream");
        }
        return instr;
    }

    /**
     * Chooses the opener by the URL scheme, ignoring case. Any other scheme, such as ftp, ends in
     * IOException, and a malformed string throws MalformedURLException from the URL constructor.
     */
    private InputStream getInputStream(String strURL) throws MalformedURLException, IOException,
            KeyManagementException, NoSuchAlgorithmException {
        URL paramURL = new URL(strURL);
        if (paramURL.getProtocol().equalsIgnoreCase("https")) {
            return getHTTPSInputStream(paramURL);
        } else if (paramURL.getProtocol().equalsIgnoreCase("http")) {
            return getHTTPInputStream(paramURL);
        }
        throw new IOException("protocol in not invalidate");
    }

    /**
     * Collects icon, title, text and sound from the intent, then builds the notification for the
     * API level. Before Honeycomb it sets the legacy fields and calls setLatestEventInfo through
     * reflection, since that method no longer exists in recent SDKs. From Honeycomb on it uses
     * Notification.Builder with optional picture and visibility extras. It may download an image,
     * so it must run off the main thread.
     */
    private Notification getNotification(Intent aIntent, String aPushIconFile, PendingIntent aPendingIntent)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException {
        Notification notification = null;

        int pushIconId = getPushIconID(aIntent, aPushIconFile);
        String title = getAlertTitle(aIntent);
        String text = getAlertText(aIntent);
        Uri soundUri = getSoundURI(aIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification();
            notification.icon = pushIconId;
            notification.tickerText = title;
            notification.when = System.currentTimeMillis();

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            // A sound is attached only in normal ringer mode and vibration only in vibrate mode;
            // silent mode gets neither.
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_NORMAL:
                    /* When Normal Mode, sound Setting */
                    notification.sound = soundUri;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    /* When Vibrate Mode, DEFAULT_VIBRATOR Setting */
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    break;
                default:
                    break;
            }

            Method setLatestEventInfo = notification.getClass().getDeclaredMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            setLatestEventInfo.invoke(notification, context, title, text, aPendingIntent);

        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            Notification.Builder notificationBuilder = getNotificationBuilder(
                    pushIconId, title, text, aPendingIntent, soundUri);

            if (notificationBuilder == null) {
                return null;
            }

            // A big-picture style is added only on API 16 or later when mxpPushImageUri is
            // present. A failed download or an image that cannot be decoded is logged, and the
            // plain notification is kept.
            if (aIntent.hasExtra(PushReceiveKey.mxpPushImageUri.name())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // bigStyle
                String imageUrl = aIntent.getStringExtra(PushReceiveKey.mxpPushImageUri.name());
                Bitmap bigPicture = null;
                try {
                    bigPicture = BitmapFactory.decodeStream(getInputStream(imageUrl));
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log(PROJECT_NAME, e);
                }

                if (bigPicture != null) {
                    Notification.BigPictureStyle style = new Notification.BigPictureStyle();
                    style.setBuilder(notificationBuilder);
                    style.setBigContentTitle(title);
                    style.setSummaryText(text);
                    style.bigPicture(bigPicture);
                    notificationBuilder.setStyle(style);
                }
            }

            // Matching ignores case: "PUBLIC" gives VISIBILITY_PUBLIC, "secret" gives
            // VISIBILITY_SECRET, and any other value gives VISIBILITY_PRIVATE.
            if (aIntent.hasExtra(PushReceiveKey.mxpPushVisibility.name())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // visibility
                String visibility = aIntent.getStringExtra(PushReceiveKey.mxpPushVisibility.name());
                int visibilityType = Notification.VISIBILITY_PRIVATE;
                if ("public".equals(visibility.toLowerCase(Locale.ENGLISH))) {
                    visibilityType = Notification.VISIBILITY_PUBLIC;
                } else if ("secret".equals(visibility.toLowerCase(Locale.ENGLISH))) {
                    visibilityType = Notification.VISIBILITY_SECRET;
                }
                notificationBuilder.setVisibility(visibilityType);
            }

            // build() exists from API 16; on API 11 to 15 the older getNotification() is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = notificationBuilder.build();
            } else {
                notification = notificationBuilder.getNotification();
            }
        }
        return notification;
    }

    /**
     * Before Android O, default vibration and soundUri are set on the builder. From O on, the
     * builder must carry a channel ID, which comes from MXPNotificationChannel, and soundUri and
     * vibration are not applied here.
     */
    private Notification.Builder getNotificationBuilder(int pushIconId, String title, String text,
                                                        PendingIntent contentIntent, Uri soundUri) {
        Notification.Builder nBuilder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            nBuilder = new Notification.Builder(context).setSmallIcon(pushIconId).setTicker(title)
                    .setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(text)
                    .setDefaults(Notification.DEFAULT_VIBRATE).setContentIntent(contentIntent).setSound(soundUri);
        } else {
            NotificationChannel channel = new MXPNotificationChannel(context.getApplicationContext()).createChannel();
            nBuilder = new Notification.Builder(context, channel.getId()).setSmallIcon(pushIconId).setTicker(title)
                    .setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(text)
                    .setContentIntent(contentIntent);
        }

        // setShowWhen exists from API 17, which is why the check is strictly greater than
        // JELLY_BEAN (16).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            nBuilder.setShowWhen(true);
        }
        return nBuilder;
    }

    @Override
    public boolean onPushMessageReceive(final Intent intent, final Class aClass, final String pushIconFile) {
        LogUtil.log(PROJECT_NAME, "MPushNotification onPushMessageReceive call");

        String from = "";
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from");
            boolean isMine = isPushMessageMine(from);
            LogUtil.log(PROJECT_NAME, "isMine : " + isMine);
            if (!isMine) {
                return true;
            }
        } else {
            return true;
        }

        try {
            final NotificationManager notificationManager = (NotificationManager) this.context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            final int notifyID = getNotificationID();
            LogUtil.log(PROJECT_NAME, "notifyID : " + notifyID);

            final PendingIntent pendingIntent = getPendingIntent(intent, aClass, notifyID);

            // The feedback data below is saved on this path too, so an entry exists even though no
            // notification is shown.
            if (isSendDirectly()) {
				/* App이 포그라운드에 있을 경우 Notification 보여주지 않음 */
                pendingIntent.send();
            } else {
                // The build runs on its own thread because getNotification may download a picture.
                // A failure there is only logged, since the caller has already moved on.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Notification notification = getNotification(intent, pushIconFile, pendingIntent);
                            notificationManager.notify(notifyID, notification);
                        } catch (Exception e) {
                            MXPReportHandler.getInstance().reportException(e);
                            LogUtil.log(PROJECT_NAME, e);
                            return;
                        }
                    }

                }).start();
            }
            /* Push Feedback - notification info Save. */
            if (MxpBaseProperties.usePushFeedback) {
                JSONObject saveData = new JSONObject();
                // Saving runs on the calling thread right after the worker starts, whether or not
                // the notification is later posted.
                for (String key : intent.getExtras().keySet()) {
                    saveData.put(key, intent.getExtras().get(key));
                }
                mPushFeedback.receivedPushDataSaveToFile(String.valueOf(notifyID), saveData);
            }

        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
        }
        return true;
    }

    @Override
    public boolean onPushMessageNotify(MXPBaseActivity activity, Intent intent) {
        LogUtil.log(PROJECT_NAME, "excutePushNotificationCB Called ");
        try {
            JSONObject retData = new JSONObject();
            for (String key : intent.getExtras().keySet()) {
				/* 제외 해야하는 데이터 - isPush, isNewIntent, loadUrlTimeoutValue */
                if (key.equals("isNewIntent") || key.equals("isPush")
                        || key.equals("loadUrlTimeoutValue")) {
                    continue;
                }
                retData.put(key, intent.getExtras().get(key));
            }

            String resultString = retData.toString();
            LogUtil.log(PROJECT_NAME, "pushNotificationCallBack(" + resultString + ")");
            activity.sendJavascript("Mxp.fireMessageEvent('push', " + resultString + ", false);");
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
        }
        return true;
    }

    enum PushReceiveKey {
        AlertTitle, AlertText, Image, Sound, mxpPushImageUri, mxpPushVisibility;
    }

    enum PushRegKey {
        serviceId, deviceId, serviceType, serviceVersion, deviceToken, cleanOldRegistration, userGroupId, userId,
        custom1, custom2, custom3, custom4, custom5, tag
    }

    /**
     * Adds the fixed fields to pushProtocol: the three IDs, the constant serviceType "GCM" and the
     * app's versionName read through the application context. Custom keys already present are
     * kept, and keys with the same name are overwritten. It returns true or throws, never false.
     */
    private boolean makeJsonProtocol(String aDeviceToken, String aDeviceID, String aServiceID)
            throws PackageManager.NameNotFoundException, JSONException {

        PackageManager pm = MXPApplication.getContext().getPackageManager();
        PackageInfo info = null;
        info = pm.getPackageInfo(MXPApplication.getContext().getPackageName(), 0);
        String versionName = info.versionName;
        pushProtocol.put(PushRegKey.serviceId.name(), aServiceID);
        pushProtocol.put(PushRegKey.deviceId.name(), aDeviceID);
        pushProtocol.put(PushRegKey.deviceToken.name(), aDeviceToken);
        pushProtocol.put(PushRegKey.serviceType.name(), "GCM");
        pushProtocol.put(PushRegKey.serviceVersion.name(), versionName);

        return true;
    }

    private int getTargetVersion() {
        // Reads the app's targetSdkVersion and returns 0 when no ApplicationInfo is available,
        // which makes getPushIconID use the "icon" fallback.
        ApplicationInfo info = context.getApplicationInfo();
        int version = 0;
        if (info != null) {
            version = info.targetSdkVersion;
        }
        return version;
    }

    @Override
    public boolean onUpdateRegistration(String aPushServerUrl, String deviceToken, String deviceId, String serviceId,
                                        JSONObject customRegistrationInfo, MXPPushPluginForBridgeCallbackIF callback, String callbackID) {
        try {
            JSONObject returnData;
            if (!MxpBaseProperties.pushUse) {
                returnData = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                error.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                returnData.put("error", error);
                this.returnData = returnData;
                return false;
            }

            if (MxpBaseProperties.deviceToken == null || "".equals(MxpBaseProperties.deviceToken)) {
                returnData = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("code", PushRegErr.INVALID_DEVICE_TOKEN_ERROR.getCode());
                error.put("message", PushRegErr.INVALID_DEVICE_TOKEN_ERROR.getMessage());
                returnData.put("error", error);
                this.returnData = returnData;

                if (callback != null) {
                    callback.sendResult(false, callbackID);
                }
                return false;
            }

            // Resetting here drops custom keys from any earlier registration, so only the current
            // customRegistrationInfo is sent.
            pushProtocol = null;
            pushProtocol = new JSONObject();

            setRegistrationCustomInfo(customRegistrationInfo);
            sendToThirdServer(aPushServerUrl, deviceToken, deviceId, serviceId, callback, callbackID);
            return true;
        } catch (Throwable e) {
            MXPReportHandler.getInstance().reportException(e);
            return false;
        }
    }

    @Override
    public boolean deletePushNotificationData(int notificationID) {
        try {
            JSONObject returnData;
            boolean isSuccess = false;
            if (!MxpBaseProperties.pushUse) {
                returnData = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                error.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                returnData.put("error", error);
                this.returnData = returnData;
                return false;
            }

            isSuccess = mPushFeedback.removeSavedPushData(String.valueOf(notificationID));
            if (isSuccess) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationID);
            }
            return isSuccess;
        } catch (Throwable e) {
            MXPReportHandler.getInstance().reportException(e);
            return false;
        }
    }

    /**
     * Copies the known keys into pushProtocol: cleanOldRegistration as a boolean, and userGroupId,
     * userId and custom1 to custom5 as strings. Every other key goes, with its value as given,
     * into a tag object. Example: {"userId":"u1","team":"a"} yields userId "u1" and tag
     * {"team":"a"}. getBoolean throws JSONException when cleanOldRegistration cannot be read as a
     * boolean, which stops the registration.
     */
    private boolean setRegistrationCustomInfo(JSONObject customRegistrationInfo) throws JSONException {
        if (customRegistrationInfo.has(PushRegKey.cleanOldRegistration.name())) {
            pushProtocol.put(PushRegKey.cleanOldRegistration.name(),
                    customRegistrationInfo.getBoolean(PushRegKey.cleanOldRegistration.name()));
        }

        if (customRegistrationInfo.has(PushRegKey.userGroupId.name())) {
            pushProtocol.put(PushRegKey.userGroupId.name(), customRegistrationInfo
                    .getString(PushRegKey.userGroupId.name()));
        }

        if (customRegistrationInfo.has(PushRegKey.userId.name())) {
            pushProtocol.put(PushRegKey.userId.name(), customRegistrationInfo
                    .getString(PushRegKey.userId.name()));
        }

        if (customRegistrationInfo.has(PushRegKey.custom1.name())) {
            pushProtocol.put(PushRegKey.custom1.name(), customRegistrationInfo
                    .getString(PushRegKey.custom1.name()));
        }

        if (customRegistrationInfo.has(PushRegKey.custom2.name())) {
            pushProtocol.put(PushRegKey.custom2.name(), customRegistrationInfo
                    .getString(PushRegKey.custom2.name()));
        }

        if (customRegistrationInfo.has(PushRegKey.custom3.name())) {
            pushProtocol.put(PushRegKey.custom3.name(), customRegistrationInfo
                    .getString(PushRegKey.custom3.name()));
        }

        if (customRegistrationInfo.has(PushRegKey.custom4.name())) {
            pushProtocol.put(PushRegKey.custom4.name(), customRegistrationInfo
                    .getString(PushRegKey.custom4.name()));
        }

        if (customRegistrationInfo.has(PushRegKey.custom5.name())) {
            pushProtocol.put(PushRegKey.custom5.name(), customRegistrationInfo
                    .getString(PushRegKey.custom5.name()));
        }

        Iterator<String> keyItr = customRegistrationInfo.keys();
        JSONObject tags = new JSONObject();
        while (keyItr.hasNext()) {
            String key = keyItr.next();
            if (!(key.equals(PushRegKey.cleanOldRegistration.name())
                    || key.equals(PushRegKey.userGroupId.name())
                    || key.equals(PushRegKey.userId.name())
                    || key.equals(PushRegKey.custom1.name())
                    || key.equals(PushRegKey.custom2.name())
                    || key.equals(PushRegKey.custom3.name())
                    || key.equals(PushRegKey.custom4.name())
                    || key.equals(PushRegKey.custom5.name()))) {
                tags.put(key, customRegistrationInfo.get(key));
            }
        }
        // tag is always written, as an empty object when every key was a known one.
        pushProtocol.put(PushRegKey.tag.name(), tags);
        return true;
    }

    /**
     * Notification 전송 정책 확인
     *
     * @return Notification 직접 전송여부에 대한 결과
     */
    public boolean isSendDirectly() {
        /* App이 포그라운드에 있을 경우 Notification 보여주지 않음 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop restricted getRunningTasks to the caller's own tasks, so from API 21 the
            // check scans running processes instead.
            return isSendDirectlyOverLolipop();
        } else {
            return isSendDirectlyUnderLolipop();
        }
    }

    @TargetApi(21)
    private boolean isSendDirectlyOverLolipop() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (RunningAppProcessInfo proc : procInfos) {
            // 100 is the value of RunningAppProcessInfo.IMPORTANCE_FOREGROUND, so only a process
            // in the foreground that lists this package counts.
            if (proc.importance == 100) {
                String[] pkgList = proc.pkgList;
                for (String pkg : pkgList) {
                    if (pkg.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private boolean isSendDirectlyUnderLolipop() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // The first in the list of RunningTasks is always the foreground task.
        List<RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
        if (taskInfoList != null) {
            RunningTaskInfo foregroundTaskInfo = taskInfoList.get(0);
            String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
            // The top task counts as this app only when its top activity is also its base activity
            // and belongs to this package. A task with further activities stacked on its root
            // therefore gives false.
            if (foregroundTaskInfo.topActivity.getClassName().equals(foregroundTaskInfo.baseActivity.getClassName())) {
                if (foregroundTaskPackageName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    @Deprecated
    public boolean onPushServerRegist(@SuppressWarnings("rawtypes") HashMap param) {
        // Ignores param and reports success.
        return true;
    }

    @Override
    public boolean setPushBadgeNumber(int badgeNum) {
        try {
            JSONObject returnData;
            if (!MxpBaseProperties.pushUse) {
                returnData = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                error.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                returnData.put("error", error);
                this.returnData = returnData;
            }

            returnData = new JSONObject();
            JSONObject error = new JSONObject();
            error.put("code", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getCode());
            error.put("message", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getMessage());
            returnData.put("error", error);
            this.returnData = returnData;
            return false;

        } catch (Throwable e) {
            MXPReportHandler.getInstance().reportException(e);
            return false;
        }
    }

    @Override
    public boolean getPushServiceInfo() {
        // Sets nothing, so returnData stays as the previous call left it.
        return false;
    }

    @Override
    public boolean getPushNoticationNumber() {
        try {
            JSONObject returnData;
            if (!MxpBaseProperties.pushUse) {
                returnData = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                error.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                returnData.put("error", error);
                this.returnData = returnData;
            }

            int count = mPushFeedback.getRemainingNotificationCount();
            returnData = new JSONObject();
            returnData.put("pushNotificationNumber", count);
            this.returnData = returnData;
            return true;

        } catch (Throwable e) {
            MXPReportHandler.getInstance().reportException(e);
        }
        return false;
    }

    /**
     * Multi Notification 설정 (Default is True)
     *
     * @param isMulti Multi Notification에 대해서 설정하기 위함
     * @return Multi Notification 설정 여부 결과
     */
    @Override
    public boolean setPushMultiNotification(boolean isMulti) {
        try {
            JSONObject returnData;
            if (!MxpBaseProperties.pushUse) {
                returnData = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                error.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                returnData.put("error", error);
                this.returnData = returnData;
                return false;
            }

            setMulti(isMulti);
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
            return false;
        }

    }

    @Override
    public boolean deleteAllPushNotificationData() {
        try {
            JSONObject returnData;
            boolean isSuccess = false;
            if (!MxpBaseProperties.pushUse) {
                returnData = new JSONObject();
                JSONObject error = new JSONObject();
                error.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                error.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                returnData.put("error", error);
                this.returnData = returnData;
                return false;
            }

            isSuccess = mPushFeedback.clearAll();
            if (isSuccess) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
            return isSuccess;
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(PROJECT_NAME, e);
            return false;
        }
    }
}
