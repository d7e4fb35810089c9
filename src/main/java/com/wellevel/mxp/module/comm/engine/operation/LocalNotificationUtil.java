/*
 * Reads single fields out of a JSONObject without letting JSON errors escape, and wraps two
 * untyped values set through a fluent Builder. Both readers return null for a null object. On a
 * JSONException they send it to MXPReportHandler, log it and return null, so a missing or mistyped
 * field reaches callers as null rather than as an exception.
 */
package com.wellevel.mxp.module.comm.engine.operation;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class of LocalNotificationUtil.
 *
 */
public class LocalNotificationUtil {
    private static final String TAG = "LocalNotificationUtil";

    private static int KIND_ONE = 1;
    private static int KIND_TWO = 2;
    private static int KIND_THREE = 3;
    private static int KIND_FOUR = 4;
    private static int KIND_FIVE = 5;
    private static int KIND_SIX = 6;
    private static int KIND_MAX = 100;

    private static int currentKind = 0;

    /**
     * Called only from Builder.build; the public no-argument constructor leaves both values null.
     */
    private LocalNotificationUtil(Builder b) {
        primary = b.primary;
        secondary = b.secondary;
    }

    public LocalNotificationUtil() {
    }

    private Object primary;
    private Object secondary;

    /**
     * Is a method that gives primary.
     * @return Object
     */
    private Object getPrimary() {
        return primary;
    }

    /**
     * Is a method that gives secondary.
     * @return Object
     */
    private Object getSecondary() {
        return secondary;
    }

    /**
     * Is a method that gives json string.
     * @param json
     * @param name
     * @return String
     */
    public static String getJsonString(JSONObject json,String name) {
        String result = null;
        // A null object returns before any lookup, so nothing is reported or logged for it.
        if (json == null) {
            return null;
        }
        try {
            result = json.getString(name);
            // A value whose text is exactly "null" is logged and treated as absent, so callers
            // need not tell it apart from a missing key.
            if("null".equals(result)) {
                LogUtil.log(TAG, name + " is string called 'null'");
                result = null;
            }

        } catch (JSONException e) {
            // Missing keys end here too; the exception is reported before it is logged, and result
            // is still null when returned.
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, "Could not get = " + e.getMessage());
        }
        return result;
    }

    /**
     * Is a method that gives json object.
     * @param json
     * @param name
     * @return JSONObject
     */
    public static JSONObject getJsonObject(JSONObject json, String name) {
        JSONObject result = null;
        if (json == null) {
            return null;
        }

        try {
            // Throws JSONException when the key is absent or its value is not an object, which the
            // catch below turns into a null return.
            result = json.getJSONObject(name);
            if("null".equals(result.toString())) {
                LogUtil.log(TAG, name + " is string called 'null'");
                result = null;
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
        }
        return result;
    }

    /**
     * A Builder class of LocalNotificationUtil.
     *
     */
    public static final class Builder {
        /**
         * Both start as null, so build with no setter calls gives the same state as the
         * no-argument constructor.
         */
        private Object primary = null;
        private Object secondary = null;

        public final Builder setPrimary(Object primary) {
            this.primary = primary;
            return this;
        }

        public final Builder setSecondary(Object secondary) {
            this.secondary = secondary;
            return this;
        }

        public final LocalNotificationUtil build() {
            return new LocalNotificationUtil(this);
        }
    }
}
