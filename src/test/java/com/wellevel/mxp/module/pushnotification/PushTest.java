/*
 * Checks the app's push handling against a LocalServer: token registration, a DMS console's info
 * and register calls, feedback sent when the app opens, delivered messages becoming notifications,
 * and push intents that load a page and fire a JavaScript event. setUp points the static
 * MxpBaseProperties at the server and fixes ANDROID_ID. tearDown stops the server and clears the
 * stored feedback data. Much of the work happens asynchronously. Tests therefore wait for request
 * bodies with awaitBodies, poll with waitFor or sleep, and idle the main Looper so that callbacks
 * posted there run before any assertion.
 */
package com.wellevel.mxp.module.pushnotification;

import static com.solvador.AppTestSupport.awaitBodies;
import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.start;
import static com.solvador.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.solvador.AppTestSupport;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.solvador.nativeapi.push.MXPMessagingService;
import com.wellevel.gmms.__Template__;

import localserver.LocalServer;
import localserver.PushServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private LocalServer server;
    /**
     * Built on the same server; tests ask it for device ids and set the device attributes it
     * answers with.
     */
    private PushServer pushServer;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        pushServer = new PushServer(server);
        // These are static settings, set here before any activity starts so that registration goes
        // to this server.
        MxpBaseProperties.pushUse = true;
        MxpBaseProperties.pushServerURL = server.url() + "/push/register";
        // A fixed ANDROID_ID; the app-open feedback test expects a1b2c3 back as deviceId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears what MPushFeedbackPrefManager stored, because the DMS feedback test counts its
        // entries and expects exactly four.
        MPushFeedbackPrefManager.getInstance(RuntimeEnvironment.getApplication()).clearAll();
    }

    private static void inBackground() {
        // Makes ActivityManager list the app's process as cached, not in the foreground, so the
        // delivered-message test runs as if the app were off screen.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.wellevel.gmms", 1, new String[] {"com.wellevel.gmms"});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void theTokenIsRegisteredWithTheAppAndDeviceIds() throws Exception {
        start(new Intent());

        // Registration is sent in the background; awaitBodies blocks until one body has arrived at
        // /push/register.
        JSONObject registration = new JSONObject(awaitBodies(server, "/push/register", 1).get(0));

        assertEquals("com.wellevel.gmms", registration.getString("serviceId"));
        // deviceToken must match the token the app saved in MxpBaseProperties.deviceToken.
        assertEquals(MxpBaseProperties.deviceToken, registration.getString("deviceToken"));
        assertTrue(registration.getString("deviceId").length() > 0);
    }

    @Test
    public void aNewTokenIsRegisteredWithThePushServer() throws Exception {
        // Calls onNewToken directly on a service built by Robolectric; no activity is started.
        Robolectric.buildService(MXPMessagingService.class).create().get().onNewToken("token-2");

        JSONObject registration = new JSONObject(awaitBodies(server, "/push/register", 1).get(0));
        assertEquals("token-2", registration.getString("deviceToken"));
    }

    /** The app starts again with the DMS console as its push server. */
    private void useDmsConsole() {
        // Switches to DMS mode, makes /dms/info the push server URL and has PushServer answer with
        // a single attribute, model; onCreate then runs again after these settings change.
        MxpBaseProperties.useDMSPushConsole = true;
        MxpBaseProperties.pushServerURL = server.url() + "/dms/info";
        pushServer.setDeviceAttributes(new JSONArray().put("model"));
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void theDmsConsoleIsAskedForItsServiceInfoThenRegisters() throws Exception {
        useDmsConsole();
        MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(RuntimeEnvironment.getApplication());

        // Asks /dms/info first; the wait, sleep and idle let the answer be processed on the main
        // thread before the token is handed over.
        handler.getPushServiceInfo();
        awaitBodies(server, "/dms/info", 1);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        handler.onDeviceTokenReceive(MxpBaseProperties.pushServerURL, "token-1", "device-1", "com.wellevel.gmms");

        // The body is expected at /dms/register, not at the /dms/info URL passed to
        // onDeviceTokenReceive.
        JSONObject registration = new JSONObject(awaitBodies(server, "/dms/register", 1).get(0));
        assertEquals("token-1", registration.getString("fcmToken"));
        assertEquals("device-1", registration.getString("deviceKey"));
        assertEquals("com.wellevel.gmms", registration.getString("appId"));
        // deviceId must equal the id that PushServer holds for the app id com.wellevel.gmms.
        assertEquals(pushServer.deviceId("com.wellevel.gmms"), registration.getString("deviceId"));
    }

    @Test
    public void dmsAppOpenFeedbackIsSentAndTheDeviceAttributesStay() throws Exception {
        useDmsConsole();
        start(new Intent());
        awaitBodies(server, "/dms/info", 1);
        // A condition that never holds turns waitFor into a plain pause of 20 rounds, giving the
        // info answer time to be handled.
        waitFor(20, () -> false);

        // Pausing and resuming the started activity leads to the feedback checked next, whose list
        // must contain feedbackType 5.
        AppTestSupport.controller.pause().resume();

        JSONObject feedback = new JSONObject(awaitBodies(server, "/dms/feedback", 1).get(0));
        assertTrue(feedback.getJSONArray("feedbackList").toString().contains("\"feedbackType\":5"));
        MPushFeedbackPrefManager pushData = MPushFeedbackPrefManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits until four entries are stored; the device attribute list must still be the
        // ["model"] that PushServer sent.
        waitFor(100, () -> pushData.getAll().size() == 4);
        assertEquals("[\"model\"]", pushData.getAttribute(MPushNotificationDMS.DEVICE_ATTR_LIST));
    }

    @Test
    public void dmsFeedbackWithoutItsTypeOrWithAnUnreadableAnswerEndsInOneError() throws Exception {
        useDmsConsole();
        __Template__ activity = start(new Intent());
        awaitBodies(server, "/dms/info", 1);
        waitFor(20, () -> false);
        // Records how much feedback was already sent, so the check below can show that the failing
        // call sends none.
        int sent = server.hits("/dms/feedback");

        // An empty object has no feedbackType, so the call ends in cordova.callbackError and no
        // request is made.
        assertTrue(call(activity, "BPushNotification", "sendFeedbackData", "[{}]").startsWith("cordova.callbackError("));
        waitFor(50, () -> false);
        assertEquals(sent, server.hits("/dms/feedback"));

        // Answers with plain text "ok", a reply the feedback call can't read, which also has to
        // end in callbackError.
        server.handle("/dms/plain", exchange -> LocalServer.send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8)));
        // The URL is set on a fresh MPushNotificationFeedbackDMS, yet the later plugin call uses
        // it, so the setting is kept beyond that one object.
        new MPushNotificationFeedbackDMS(activity).setFeedbackUrl(server.url() + "/dms/plain");
        String js = call(activity, "BPushNotification", "sendFeedbackData", "[{\"feedbackType\":1,\"actionInfo\":\"x\"}]");
        assertTrue(js.startsWith("cordova.callbackError("));
    }

    @Test
    public void aDmsPushOpensTheInstalledPageOfItsTarget() throws Exception {
        useDmsConsole();
        // Together with the isPush and targetSvc extras, this makes the start load the target's
        // page.
        MxpBaseProperties.pushForceSwitchForeground = true;

        __Template__ activity = start(new Intent().putExtra("isPush", true).putExtra("targetSvc", "index.html"));

        assertEquals("file://" + new File(activity.getFilesDir(), "www/index.html"), shadowOf(activity.getAppView()).getLastLoadedUrl());
    }

    @Test
    public void aDeliveredMessageShowsANotificationAndCanBeCleared() throws Exception {
        inBackground();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("AlertTitle", "Hello");
        data.put("AlertText", "A new message");

        // Delivers a message with a sender id and the AlertTitle and AlertText keys, which must
        // become the notification's title and text.
        Robolectric.buildService(MXPMessagingService.class).create().get().onMessageReceived(new RemoteMessage("100000000001", data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls every 10 ms for up to 300 rounds, about 3 seconds, because the notification may be
        // posted later.
        for (int i = 0; i < 300 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
        }

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello", shadowOf(notification).getContentTitle().toString());
        assertEquals("A new message", shadowOf(notification).getContentText().toString());
        MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(RuntimeEnvironment.getApplication());
        // Both handler calls return true on success; the count is then read from getResultData and
        // must be 0 after clearing.
        assertTrue(handler.deleteAllPushNotificationData());
        assertTrue(handler.getPushNoticationNumber());
        assertEquals(0, handler.getResultData().getInt("pushNotificationNumber"));
    }

    @Test
    public void openingAPushLoadsThePushPageAndSendsThePushEvent() throws Exception {
        MxpBaseProperties.pushForceSwitchForeground = true;
        MxpBaseProperties.pushHandlerPage = "index.html";
        Intent opened = new Intent().putExtra("isPush", true).putExtra("AlertText", "A new message");

        __Template__ activity = start(opened);
        String page = shadowOf(activity.getAppView()).getLastLoadedUrl();
        // Robolectric's WebView doesn't fire page-finished callbacks itself, so the test calls
        // onPageLoadingFinish, and idle runs what that call posts to the main Looper.
        MXPApplication.getNativePluginHandler(activity).onPageLoadingFinish(activity, activity.getAppView(), page);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page.startsWith("file://") && page.endsWith("/www/index.html"));
        // The event carries only AlertText, without the isPush extra, and false as its last
        // argument.
        assertEquals("Mxp.fireMessageEvent('push', {\"AlertText\":\"A new message\"}, false);", shadowOf(activity.getAppView()).getLastEvaluatedJavascript());
    }

    @Test
    public void appOpenFeedbackArrivesAtTheFeedbackUrl() throws Exception {
        start(new Intent());
        // The first start registers; the loop then idles the Looper 20 times so that start's
        // posted work finishes before the second start.
        awaitBodies(server, "/push/register", 1);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The second start is the app opening again, which sends feedback with appOpenType 0 and
        // the fixed device id.
        start(new Intent());

        JSONObject feedback = new JSONObject(awaitBodies(server, "/push/feedback", 1).get(0));
        assertEquals("a1b2c3", feedback.getString("deviceId"));
        assertTrue(feedback.getJSONArray("feedback").toString().contains("\"appOpenType\":0"));
    }
}
