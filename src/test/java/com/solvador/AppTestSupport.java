package com.solvador;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.wellevel.gmms.__Template__;

import org.apache.cordova.CordovaBridge;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        MXPApplication.getNativePluginHandler(activity).onAppCreate(activity, null);
        controller.start().resume().visible();
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.getAppView() != null && shadowOf(activity.getAppView()).getLastLoadedUrl() != null) {
                break;
            }
        }
        return activity;
    }

    private static int calls;

    /** Calls a plugin as the page does, and returns the script the app answered with (or null). */
    public static String call(MXPBaseActivity activity, String service, String action, String args) throws Exception {
        String id = service + (++calls);
        WebView page = activity.getAppView();
        CordovaBridge bridge = (CordovaBridge) shadowOf(page).getJavascriptInterface(CordovaBridge.NAME);
        bridge.exec(service, action, id, args);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(page).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"" + id + "\"")) {
                return js;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The {status, message, keepCallback} object of an answer script. */
    public static JSONObject result(String js) throws Exception {
        return new JSONObject(js.substring(js.indexOf("\",{") + 2, js.lastIndexOf(')')));
    }

    /** Changes one value of the settings file as the running app has read it. */
    public static void setSetting(android.content.Context context, String section, String key, String value) throws Exception {
        java.lang.reflect.Method put = com.solvador.configuration.ConfigurationSection.class.getDeclaredMethod("put", String.class, String.class, String.class);
        put.setAccessible(true);
        put.invoke(com.solvador.configuration.ConfigLoader.load(context), section, key, value);
    }
}
