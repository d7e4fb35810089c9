/*
 * Helpers shared by the Robolectric tests. start builds the launcher activity, runs the
 * post-licence setup between create and start, and waits for the first page. exec and call send
 * plugin calls through the Cordova bridge that the web view registered, and read the answer from
 * the last script the web view ran. waitFor drives the main looper in small steps. controller and
 * calls are static, so their values carry over from one test to the next within the same JVM.
 */
package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.wellevel.gmms.__Template__;

import org.apache.cordova.CordovaBridge;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Starts the app's launcher screen behind the licence check and plays the page's part.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The screen the last start made. */
    public static ActivityController<__Template__> controller;

    /** Starts the launcher screen behind the licence check, shows it and waits for its first page. */
    public static __Template__ start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(__Template__.class, intent).create();
        __Template__ activity = controller.get();
        // behindLicence runs between create and start, the point where the skipped lines of
        // onCreate would run.
        behindLicence(activity);
        controller.start().resume().visible();
        // 200 turns, about 2 seconds; when the turns run out, the method returns the activity
        // anyway.
        waitFor(200, () -> shadowOf(activity.getAppView()).getLastLoadedUrl() != null);
        return activity;
    }

    /** Runs the lines of onCreate that follow the licence check, in their order. */
    public static void behindLicence(MXPBaseActivity activity) throws Exception {
        MXPApplication.getNativePluginHandler(activity).getPushServiceInfo();
        MXPApplication.getNativePluginHandler(activity).onAppCreate(activity, null);
        // deleteWebGPUCache is private to MXPBaseActivity, so it is reached by reflection;
        // renaming it makes getDeclaredMethod throw NoSuchMethodException.
        java.lang.reflect.Method deleteWebGPUCache = MXPBaseActivity.class.getDeclaredMethod("deleteWebGPUCache");
        deleteWebGPUCache.setAccessible(true);
        deleteWebGPUCache.invoke(activity);
    }

    /** Starts the screen as {@link #start} does, with storage granted and no permission prompt. */
    public static __Template__ startWithStorage() throws Exception {
        __Template__ activity = start(new Intent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These are set after start, so the first page loads under the app's own settings; only
        // later calls see the granted permission and the empty policy.
        MxpBaseProperties.storageRequestUserPermission = "";
        return activity;
    }

    /** Runs the main looper, about 10 ms a turn, until the condition holds or the turns are over. */
    public static void waitFor(int turns, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < turns; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
    }

    /** The bodies the server took at path, once it has count of them (or the wait is over). */
    public static List<String> awaitBodies(LocalServer server, String path, int count) throws Exception {
        waitFor(300, () -> server.bodies(path).size() >= count);
        return server.bodies(path);
    }

    private static int calls;

    /** Calls a plugin as the page does, without waiting for its answer; returns the call's id. */
    public static String exec(MXPBaseActivity activity, String service, String action, String args) {
        // An id is the service name plus a counter that never resets, e.g. "BMXPLayout3", so each
        // call's answer can be told apart.
        String id = service + (++calls);
        CordovaBridge bridge = (CordovaBridge) shadowOf(activity.getAppView()).getJavascriptInterface(CordovaBridge.NAME);
        bridge.exec(service, action, id, args);
        return id;
    }

    /** Calls a plugin as the page does, and returns the script the app answered with (or null). */
    public static String call(MXPBaseActivity activity, String service, String action, String args) throws Exception {
        WebView page = activity.getAppView();
        String id = exec(activity, service, action, args);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(page).getLastEvaluatedJavascript();
            // The answer is the last script that names the id in quotes; 500 turns give about 5
            // seconds before null.
            if (js != null && js.contains("\"" + id + "\"")) {
                return js;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The {status, message, keepCallback} object of an answer script. */
    public static JSONObject result(String js) throws Exception {
        // Cuts from the { after the quoted id to just before the last closing parenthesis, e.g.
        // callbackSuccess("X1",{"status":1}) gives {"status":1}.
        return new JSONObject(js.substring(js.indexOf("\",{") + 2, js.lastIndexOf(')')));
    }

    /** Changes one value of the settings file as the running app has read it. */
    public static void setSetting(android.content.Context context, String section, String key, String value) throws Exception {
        // put is private to ConfigurationSection, so it is called by reflection on the object that
        // ConfigLoader.load returns for the context.
        java.lang.reflect.Method put = com.solvador.configuration.ConfigurationSection.class.getDeclaredMethod("put", String.class, String.class, String.class);
        put.setAccessible(true);
        put.invoke(com.solvador.configuration.ConfigLoader.load(context), section, key, value);
    }
}
