/*
 * Formats the current time for push feedback, building a new formatter on each call.
 */
package com.wellevel.mxp.module.pushnotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps of the push feedback.
 */
public final class MPushUtil {

    private MPushUtil() {
    }

    /** Now as yyyyMMddhhmmss (12-hour clock). */
    public static String getCurTime() {
        // hh with no AM/PM marker: 1:05 pm and 1:05 am both give hour 01.
        return new SimpleDateFormat("yyyyMMddhhmmss", Locale.US).format(new Date());
    }

    /** Now as yyyyMMddHHmmss (24-hour clock). */
    public static String getCurTime24Hour() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
