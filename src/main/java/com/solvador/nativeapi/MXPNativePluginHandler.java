/*
 * Keeps two ordered plugin lists, one for application and activity events and one for web view
 * events, plus a single push plugin chosen at construction. Each event method walks its list front
 * to back and stops at the first plugin that returns false. The loading plugin sits in both lists,
 * so it sees both kinds of event, and plugins added later run after the built-in ones. Push calls
 * go straight to the push plugin, and the bridge calls also need it to implement the bridge
 * interface.
 */
package com.solvador.nativeapi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.loading.MXPLoadingPlugins;
import com.solvador.command.plugin.JsPlugin;
import com.solvador.command.plugin.MainAppPlugin;
import com.solvador.command.plugin.MainWebViewPlugin;
import com.solvador.nativeapi.app.MXPAppContextPluginIF;
import com.solvador.nativeapi.push.MXPPushPlugin;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.nativeapi.webview.MXPWebViewPlugin;
import com.solvador.nativeapi.webview.MXPWebViewPluginIF;
import com.wellevel.mxp.module.pushnotification.MPushNotification;
import com.wellevel.mxp.module.pushnotification.MPushNotificationDMS;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Owns the native plugins of the application and hands every application, activity, web view and
 * push event to them in order. A plugin that returns false stops the event there, and the handler
 * then returns false too.
 */
public final class MXPNativePluginHandler {
    /**
     * Order matters: the main app plugin runs first, then the loading plugin, so a false from the
     * first hides the event from the second.
     */
    private final ArrayList<MXPAppContextPluginIF> appPlugins = new ArrayList<MXPAppContextPluginIF>();
    /**
     * Starts with the main web view plugin and then the loading plugin; plugins added later are
     * appended, so they see an event only if both built-ins pass it on.
     */
    private final ArrayList<MXPWebViewPluginIF> webViewPlugins = new ArrayList<MXPWebViewPluginIF>();
    /**
     * Held in a field as well as in both lists so that callers can reach it through
     * getLoadingPlugins.
     */
    private final MXPLoadingPlugins loadingPlugins;
    /**
     * Fixed for the handler's lifetime, because the DMS setting is read only once, in the
     * constructor.
     */
    private final MXPPushPlugin pushPlugin;

    public MXPNativePluginHandler(Context context) {
        MainAppPlugin mainAppPlugin = new MainAppPlugin();
        // Every built-in plugin gets the same context before it is listed, so none of them sees an
        // event while its context is null.
        mainAppPlugin.setContext(context);
        MainWebViewPlugin mainWebViewPlugin = new MainWebViewPlugin();
        mainWebViewPlugin.setContext(context);
        loadingPlugins = new MXPLoadingPlugins();
        loadingPlugins.setContext(context);

        appPlugins.add(mainAppPlugin);
        appPlugins.add(loadingPlugins);
        webViewPlugins.add(mainWebViewPlugin);
        webViewPlugins.add(loadingPlugins);

        // The flag is read only here, so changing useDMSPushConsole later does not affect this
        // handler.
        pushPlugin = MxpBaseProperties.useDMSPushConsole ? new MPushNotificationDMS() : new MPushNotification();
        pushPlugin.setContext(context);
    }

    public MXPLoadingPlugins getLoadingPlugins() {
        return loadingPlugins;
    }

    /**
     * There is no duplicate check: adding the same plugin twice makes it receive every web view
     * event twice.
     */
    public void addWebviewPlugin(MXPWebViewPlugin plugin) {
        webViewPlugins.add(plugin);
    }

    /**
     * JS plugins share the web view list, so they run in the order they were added, interleaved
     * with web view plugins.
     */
    public void addJsPlugin(JsPlugin plugin) {
        webViewPlugins.add(plugin);
    }

    // application

    public boolean onApplicationCreate(Application application) {
        // Example: if the main app plugin returns false, the loading plugin never runs and the
        // caller gets false; when both return true, the result is true. An empty list would also
        // give true.
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onApplicationCreate(application)) return false;
        }
        return true;
    }

    public boolean onMemoryLow(Application application) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onMemoryLow(application)) return false;
        }
        return true;
    }

    public boolean onConfigurationChange(Application application, Configuration newConfig) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onConfigurationChange(application, newConfig)) return false;
        }
        return true;
    }

    // activity

    public boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onAppCreate(activity, savedInstanceState)) return false;
        }
        return true;
    }

    public boolean onAppIntent(MXPBaseActivity activity, Intent intent) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onAppIntent(activity, intent)) return false;
        }
        return true;
    }

    public boolean onAppOrientationChange(MXPBaseActivity activity, Configuration newConfig) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onAppOrientationChange(activity, newConfig)) return false;
        }
        return true;
    }

    public boolean onAppDestroy(MXPBaseActivity activity) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onAppDestroy(activity)) return false;
        }
        return true;
    }

    public boolean onAppForeground(MXPBaseActivity activity) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onAppForeground(activity)) return false;
        }
        return true;
    }

    public boolean onAppBackground(MXPBaseActivity activity) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onAppBackground(activity)) return false;
        }
        return true;
    }

    public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent intent) {
        for (MXPAppContextPluginIF plugin : appPlugins) {
            if (!plugin.onActivityResult(activity, requestCode, resultCode, intent)) return false;
        }
        return true;
    }

    /** No native plugin builds menus or takes keys: the activity's own handling runs. */
    public boolean onMenuCreate(MXPBaseActivity activity, Menu menu) {
        return true;
    }

    public boolean onMenuPrepare(MXPBaseActivity activity, Menu menu) {
        return true;
    }

    public boolean onMenuSelect(MXPBaseActivity activity, MenuItem item) {
        return true;
    }

    public boolean onKeyDown(MXPBaseActivity activity, int keyCode, KeyEvent event) {
        return true;
    }

    public boolean dispatchKeyEvent(MXPBaseActivity activity, KeyEvent event) {
        return true;
    }

    // web view

    public boolean onWebViewCreate(MXPBaseActivity activity, WebView[] webViews, WebViewClient[] webViewClients, WebChromeClient[] webChromeClients) {
        // The same array objects go to every plugin, so an entry replaced by one plugin is what
        // later plugins receive.
        for (MXPWebViewPluginIF plugin : webViewPlugins) {
            if (!plugin.onWebViewCreate(activity, webViews, webViewClients, webChromeClients)) return false;
        }
        return true;
    }

    public boolean onPageLoadingStart(MXPBaseActivity activity, WebView webView, String url, Bitmap favicon) {
        for (MXPWebViewPluginIF plugin : webViewPlugins) {
            if (!plugin.onPageLoadingStart(activity, webView, url, favicon)) return false;
        }
        return true;
    }

    public boolean onPageLoadingFinish(MXPBaseActivity activity, WebView webView, String url) {
        for (MXPWebViewPluginIF plugin : webViewPlugins) {
            if (!plugin.onPageLoadingFinish(activity, webView, url)) return false;
        }
        return true;
    }

    public boolean onPageLoadingError(MXPBaseActivity activity, WebView webView, int errorCode, String description, String failingUrl) {
        for (MXPWebViewPluginIF plugin : webViewPlugins) {
            if (!plugin.onPageLoadingError(activity, webView, errorCode, description, failingUrl)) return false;
        }
        return true;
    }

    /**
     * A false from any plugin makes the whole call false, which is how a single plugin can block a
     * link.
     */
    public boolean onPageLink(MXPBaseActivity activity, WebView webView, String url) {
        for (MXPWebViewPluginIF plugin : webViewPlugins) {
            if (!plugin.onPageLink(activity, webView, url)) return false;
        }
        return true;
    }

    // push

    public boolean onDeviceTokenReceive(String url, String token, String deviceId, String appId) {
        // Push events skip both lists and go to the single push plugin, whose result is returned
        // unchanged.
        return pushPlugin.onDeviceTokenReceive(url, token, deviceId, appId);
    }

    public boolean onPushMessageReceive(Intent intent, Class<?> target, String iconName) {
        return pushPlugin.onPushMessageReceive(intent, target, iconName);
    }

    public boolean onPushMessageNotify(MXPBaseActivity activity, Intent intent) {
        return pushPlugin.onPushMessageNotify(activity, intent);
    }

    /** A local notification that opened the app reaches the page as a "localnotification" event. */
    public boolean onLocalNotificationNotify(MXPBaseActivity activity, Intent intent) {
        // JSONObject.wrap keeps strings, numbers and booleans, turns arrays, collections and maps
        // into JSON, and gives the text of other java.* types. It returns null for anything else,
        // and put with a null value leaves that key out.
        JSONObject data = new JSONObject();
        // When there are no extras, the page still gets the event, with an empty object.
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                if (!key.equals("isLocalNotification")) {
                    try {
                        data.put(key, JSONObject.wrap(intent.getExtras().get(key)));
                    } catch (org.json.JSONException e) {
                        // not reached: keys are never null
                    }
                }
            }
        }
        // Example: a single extra msg="hi" sends Mxp.fireMessageEvent('localnotification',
        // {"msg":"hi"}, false);
        activity.sendJavascript("Mxp.fireMessageEvent('localnotification', " + data + ", false);");
        return true;
    }

    /**
     * The cast throws ClassCastException if the chosen push plugin does not implement
     * MXPPushPluginForBridgeIF, so every bridge method below depends on both push plugin classes
     * implementing it.
     */
    private MXPPushPluginForBridgeIF bridge() {
        return (MXPPushPluginForBridgeIF) pushPlugin;
    }

    public boolean getPushServiceInfo() {
        return bridge().getPushServiceInfo();
    }

    public JSONObject getResultData() {
        return bridge().getResultData();
    }

    /**
     * The callback receives the outcome together with this callbackId, which lets the page match
     * an asynchronous answer to its request.
     */
    public boolean onUpdateRegistration(String url, String token, String deviceId, String appId, JSONObject customData, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
        return bridge().onUpdateRegistration(url, token, deviceId, appId, customData, callback, callbackId);
    }

    public boolean deletePushNotificationData(int pushMessageId) {
        return bridge().deletePushNotificationData(pushMessageId);
    }

    public boolean deleteAllPushNotificationData() {
        return bridge().deleteAllPushNotificationData();
    }

    public boolean setPushBadgeNumber(int badgeNumber) {
        return bridge().setPushBadgeNumber(badgeNumber);
    }

    public boolean setPushMultiNotification(boolean multiNotify) {
        return bridge().setPushMultiNotification(multiNotify);
    }

    public boolean getPushNoticationNumber() {
        return bridge().getPushNoticationNumber();
    }

    public boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
        return bridge().getCustomServerData(callback, callbackId);
    }

    public boolean sendFeedbackData(JSONObject resultData, MXPPushPluginForBridgeCallbackIF callback, String callbackId) {
        return bridge().sendFeedbackData(resultData, callback, callbackId);
    }
}
