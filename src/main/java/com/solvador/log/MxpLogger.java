/*
 * An eagerly created singleton that writes debug lines under one tag and profile records under
 * that tag plus ".profile"; init stores a context and onDestroy clears it.
 */
package com.solvador.log;

import android.content.Context;
import android.util.Log;

/**
 * The engine logger of the main screen: debug lines and plugin profile records.
 */
public final class MxpLogger {
    private static final String TAG = "MxpLogger";
    private static final MxpLogger instance = new MxpLogger();

    private Context context;

    private MxpLogger() {
    }

    public static MxpLogger getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Storing the application context instead of the caller's keeps the singleton from holding
        // on to an activity.
        this.context = context.getApplicationContext();
    }

    public void onDestroy() {
        context = null;
    }

    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * One profile record: its fields joined by '|'.
     */
    public static void profile(String step, String layer, String name, String time, String callbackId, String service, String action, String data) {
        // Null fields print as "null" through string concatenation; ProfileUtil passes empty
        // strings for the fields it has no value for.
        Log.d(TAG + ".profile", step + "|" + layer + "|" + name + "|" + time + "|" + callbackId + "|" + service + "|" + action + "|" + data);
    }
}
