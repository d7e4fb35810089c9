/*
 * Turns a custom scheme name into an ACTION_VIEW intent, adds string extras and flags named after
 * Intent constants, and starts it, optionally for a result, once some activity is known to accept
 * it. In the other direction, handlePendingIntent merges the current intent's string extras and
 * decoded query parameters into one JSON object, fires it into the WebView as an 'appintent'
 * message, then clears the intent's data. Instances only carry a Record and a flags value set
 * through IntentBuilder.
 */
package com.wellevel.mxp.module.comm.engine.operation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvador.exception.MXPCreCommonException;
import com.solvador.log.LogUtil;
import com.solvador.util.MessageResources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AppIntentLauncher {

    private Record record;
    private int flags;

    private static final String LOG_TAG = "MAppIntent";

    /**
     * Private constructor
     */
    private AppIntentLauncher(IntentBuilder ib) {
        this.record = ib.record;
        this.flags = ib.flags;
    }


    public final Record getRecord() {
        return record;
    }

    public final int getFlags() {
        return flags;
    }

    public AppIntentLauncher() {
    }

    /**
     * Handle pending intent.
     */
    public static boolean handlePendingIntent(Activity act, WebView wv) {

        Intent i = act.getIntent();
        // No intent or no data URI means nothing is sent; after a successful call the data is
        // null, so a repeated call on the same activity lands here and returns false.
        if(i == null) return false;

        Uri uri = i.getData();
        if(uri == null)  return false;

        JSONObject param = new JSONObject();
        try {
            Bundle extra = i.getExtras();
            if(extra != null) {
                for(String key :  extra.keySet()) {
                    if(extra.get(key) instanceof String) {
                        param.put(key, extra.getString(key));
                    }
                }
            }

            // Only String extras are taken; query parameters go in after them, so a query key
            // equal to an extra key overwrites that extra.
            HashMap<String, String> paramVal = parseQuery(uri);
            for(String key : paramVal.keySet()) {
                param.put(key, paramVal.get(key));
            }

        } catch (Exception e) {
            // A failure is only logged, and the event below is still fired with the keys collected
            // so far.
            LogUtil.log(LOG_TAG, e);
        }

        wv.evaluateJavascript("Mxp.fireMessageEvent('appintent', " + param.toString() + ", false);", null);

        // Clear pending
        i.setData(null);
        act.setIntent(i);
        return true;
    }


    /**
     * Build mxp intent.
     * @param name scheme name, "://" is appended if missing
     * @return intent with ACTION_VIEW and CATEGORY_DEFAULT
     * @throws MXPCreCommonException if the name is null or empty
     */
    public static Intent buildIntent(String name) throws MXPCreCommonException {

        if(name == null || name.length() == 0)
            throw new MXPCreCommonException(MessageResources.getInstance().getString("mxp_appintent_msg_invalidscheme"));

        String schemeName = name.indexOf("://") == -1 ? name + "://": name;
        Intent intent = new Intent();
        intent.setData(Uri.parse(schemeName));
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }


    /**
     * Every for-result launch uses this one code, so result handling can match on it.
     */
    private static int REQUEST_CODE = 88990011;

    /**
     * Launch an intent representing given schema name.
     * @param act
     * @param name
     * @param param extras to put into the intent
     * @param fb names of Intent flag fields to add
     * @param forResult true to start the activity for result
     * @throws Exception
     */
    public static void launch(Activity act, String name, HashMap<String, String> param, ArrayList<String> fb, boolean forResult)  throws Exception {

        Intent intent = buildIntent(name);
        // Resolution is checked on the bare intent, before any extras or flags are added.
        if(canResolve(act, intent) == false) {
            String message = MessageResources.getInstance().getFormattedString("mxp_appintent_msg_notfound", name);
            throw new MXPCreCommonException(message);
        }

        for(String key : param.keySet()) {
            intent.putExtra(key, param.get(key));
        }

        for(String flag : fb) {
            int flagValue = getIntentFlag(flag);
            intent.addFlags(flagValue);
        }

        if(forResult) act.startActivityForResult(intent, REQUEST_CODE);
        else act.startActivity(intent);
    }

    private static int getIntentFlag(String flag) {

        // Finds a static Intent field with exactly this name and reads it as an int, e.g.
        // "FLAG_ACTIVITY_NEW_TASK" gives that constant. A non-int match such as "ACTION_VIEW"
        // makes getInt throw, which is swallowed, so it and unknown names give 0, and addFlags(0)
        // changes nothing.
        for(Field f : Intent.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if(Modifier.isStatic(mod) && f.getName().equals(flag)) {
                try {
                    return f.getInt(null);
                } catch (Throwable e) {}
            }
        }
        return 0;
    }

    /**
     * Return true if the intent can be resolved by any app.
     * @param intent
     * @return
     */
    public static boolean canResolve(Activity act, Intent intent) {
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> resolve = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        return resolve.size() != 0;
    }

    /**
     * Return the decoded query parameters of the uri.
     * @return Map
     */
    private static HashMap<String, String> parseQuery(Uri uri) {

        // The query is split while still encoded, so an encoded '&' or '=' inside a value stays
        // part of that value.
        String query = uri.getEncodedQuery();

        HashMap<String, String> result = new HashMap<String, String>();
        if(query == null) return result;

        String[] entries = query.split("&");
        for(String entry : entries) {
            int pos = entry.indexOf("=");
            // Only the first '=' splits, and an entry needs a non-empty key:
            // "a=1&b=x%20y&c&=z&d=e=f" gives a="1", b="x y", d="e=f"; a repeated key keeps its
            // last value.
            if(pos > 0) {
                try {
                    String key = Uri.decode(entry.substring(0, pos));
                    String val = Uri.decode(entry.substring(pos + 1));
                    result.put(key, val);
                } catch (Exception e) {
                    LogUtil.log(LOG_TAG, e);
                }
            }
        }
        return result;
    }

    /**
     * AppIntentLauncher builder
     *
     */
    public static final class IntentBuilder {

        private Record record = null;
        private int flags = 0;


        public final IntentBuilder record(Record record) {
            this.record = record;
            return this;
        }

        public final IntentBuilder flags(int flags) {
            this.flags = flags;
            return this;
        }

        public final AppIntentLauncher build() {
            return new AppIntentLauncher(this);
        }
    }
}
