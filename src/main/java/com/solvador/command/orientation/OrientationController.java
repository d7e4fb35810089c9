/*
 * Turns orientation requests into a requested screen orientation on the activity, and records the
 * last one requested in a static value shared by all instances. Callers pass direction names one
 * at a time to recordOrientation, which sets a flag per direction and recomputes the combined
 * modes. applyOrientation then picks the widest mode those flags allow, requests it and clears
 * every flag, so the two must be called in that order for each request. On SDK levels above 8,
 * sensor and reverse modes are looked up on ActivityInfo by reflection, with a fixed portrait,
 * landscape or sensor constant as fallback. getOrientationName separately reports the current
 * shape of the default display.
 */
package com.solvador.command.orientation;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class OrientationController {
    /**
     * Last orientation requested through this class; static, so every instance and caller sees the
     * same value. Starts as SCREEN_ORIENTATION_SENSOR before any request.
     */
    public static int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    private String orientationLabel;
    private boolean fullSensor = false;
    private boolean sensorAll = false;
    private boolean landscapeSensor = false;
    private boolean portraitSensor = false;
    private boolean landscapeLeft = false;
    private boolean landscapeRight = false;
    private boolean portraitUp = false;
    private boolean portraitDown = false;
    private MxpActivity activity;

    public OrientationController(MxpActivity activity) {
        this.activity = activity;
    }

    /**
     * Synchronized on the class, so calls from different instances are serialized.
     */
    public static synchronized void setLastOrientation(int orientation) {
        lastOrientation = orientation;
    }

    private void setFullSensor() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Reads the value back from the activity rather than storing the constant, so
        // lastOrientation matches what the activity reports.
        setLastOrientation(activity.getRequestedOrientation());
    }

    public final void setUnspecifiedOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setLastOrientation(activity.getRequestedOrientation());
    }

    /**
     * Classifies by comparing the default display's width and height in pixels: 1080 by 1920 gives
     * "portrait", 1920 by 1080 gives "landscape", and equal sides give "square". The log line also
     * prints the matching Configuration constant.
     */
    public final String getOrientationName() {
        String currentOrientation;
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display.getWidth() == display.getHeight()) {
            LogUtil.log("MOrientation", "orientation = " + Configuration.ORIENTATION_SQUARE + "  : ORIENTATION_SQUARE");
            currentOrientation = "square";
        } else if (display.getWidth() < display.getHeight()) {
            LogUtil.log("MOrientation", "orientation = " + Configuration.ORIENTATION_PORTRAIT + "  : ORIENTATION_PORTRAIT");
            currentOrientation = "portrait";
        } else {
            LogUtil.log("MOrientation", "orientation = " + Configuration.ORIENTATION_LANDSCAPE + "  : ORIENTATION_LANDSCAPE");
            currentOrientation = "landscape";
        }
        return currentOrientation;
    }

    /**
     * Unlike the other setters, records the argument itself rather than reading it back from the
     * activity.
     */
    public final void setOrientation(int orientation) {
        activity.setRequestedOrientation(orientation);
        setLastOrientation(orientation);
    }

    /**
     * Accepts "landscapeleft" or "left", "landscaperight" or "right", "portraitup" and
     * "portraitdown"; any other string, including other casing, changes no flag. Flags only turn
     * on here, so repeated calls accumulate until applyOrientation clears them, and a null
     * argument throws NullPointerException.
     */
    public final void recordOrientation(String orientation) {
        if (orientation.equals("landscapeleft") || orientation.equals("left")) {
            landscapeLeft = true;
        } else if (orientation.equals("landscaperight") || orientation.equals("right")) {
            landscapeRight = true;
        } else if (orientation.equals("portraitup")) {
            portraitUp = true;
        } else if (orientation.equals("portraitdown")) {
            portraitDown = true;
        }

        // The combined modes are recomputed after each call from all flags so far: "left" then
        // "right" gives landscapeSensor, adding "portraitup" gives sensorAll, and adding
        // "portraitdown" as well gives fullSensor.
        landscapeSensor = landscapeLeft & landscapeRight;
        portraitSensor = portraitUp & portraitDown;
        sensorAll = portraitUp & landscapeSensor;
        fullSensor = portraitSensor & landscapeSensor;
    }

    // Applies the orientations collected by recordOrientation, then clears them
    public final void applyOrientation() {

        // Branches are tested from widest to narrowest, so fullSensor wins over sensorAll, which
        // wins over landscapeSensor, and so on. With no flag set, no orientation is requested and
        // only lastOrientation is refreshed.
        if (fullSensor) {
            // All four directions enabled
            if (Build.VERSION.SDK_INT > 8) {

                // Looked up by name at run time; -1 means ActivityInfo has no such static final
                // field, and plain SENSOR is used instead.
                int ORIENTATION_FULL_SENSOR = getOrientationConstant("SCREEN_ORIENTATION_FULL_SENSOR");
                if (ORIENTATION_FULL_SENSOR != -1) {
                    activity.setRequestedOrientation(ORIENTATION_FULL_SENSOR);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else if (sensorAll) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            setLastOrientation(activity.getRequestedOrientation());
        } else if (landscapeSensor) {
            // Both landscape orientations enabled
            if (Build.VERSION.SDK_INT > 8) {

                // If SENSOR_LANDSCAPE is not found, falls back to fixed landscape, which does not
                // rotate between the two sides.
                int ORIENTATION_LANDSCAPE = getOrientationConstant("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
                if (ORIENTATION_LANDSCAPE != -1) {
                    activity.setRequestedOrientation(ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        } else if (portraitSensor) {
            // Both portrait orientations enabled
            if (Build.VERSION.SDK_INT > 8) {

                int ORIENTATION_PORTRAIT = getOrientationConstant("SCREEN_ORIENTATION_SENSOR_PORTRAIT");
                if (ORIENTATION_PORTRAIT != -1) {
                    activity.setRequestedOrientation(ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (landscapeLeft) {
            // Left landscape enabled
            if (Build.VERSION.SDK_INT > 8) {

                // The left flag maps to the reverse-landscape constant; when it is not found,
                // plain landscape is used.
                int ORIENTATION_LANDSCAPE_LEFT = getOrientationConstant("SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
                if (ORIENTATION_LANDSCAPE_LEFT != -1) {
                    activity.setRequestedOrientation(ORIENTATION_LANDSCAPE_LEFT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (landscapeRight) {
            // Right landscape enabled
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (portraitUp) {
            // Upright portrait enabled
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (portraitDown) {
            // Upside down portrait enabled
            if (Build.VERSION.SDK_INT > 8) {

                // Upside-down portrait maps to the reverse-portrait constant, falling back to
                // plain portrait when it is not found.
                int ORIENTATION_PORTRAIT_BOTTOM = getOrientationConstant("SCREEN_ORIENTATION_REVERSE_PORTRAIT");
                if (ORIENTATION_PORTRAIT_BOTTOM != -1) {
                    activity.setRequestedOrientation(ORIENTATION_PORTRAIT_BOTTOM);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Clearing every flag makes each request start fresh, so the next recordOrientation calls
        // build a new set rather than adding to this one.
        fullSensor = false;
        sensorAll = false;
        landscapeSensor = false;
        portraitSensor = false;
        landscapeLeft = false;
        landscapeRight = false;
        portraitUp = false;
        portraitDown = false;
        // Runs after every branch, including those that did not record the value themselves, so
        // lastOrientation reflects the activity's requested orientation once applying is done.
        setLastOrientation(activity.getRequestedOrientation());
    }

    // Looks up a static final ActivityInfo constant by name; -1 if it is not available
    private static int getOrientationConstant(String orientationConst) {
        // getDeclaredFields lists only fields declared on ActivityInfo itself, in no guaranteed
        // order; the scan returns on the first static final field with exactly the given name.
        Field[] orientationFields = ActivityInfo.class.getDeclaredFields();
        Field[] fields = orientationFields;
        int fieldCount = orientationFields.length;

        for (int i = 0; i < fieldCount; ++i) {
            Field field = fields[i];
            if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())
                    && field.getName().equals(orientationConst)) {
                try {
                    // A static field is read with a null instance, and the boxed Integer is
                    // unboxed for the int return. If reading fails, the exception is reported and
                    // logged, the scan continues, and the method ends at -1.
                    return (Integer) field.get(null);
                } catch (IllegalArgumentException e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log("MOrientation", e);
                } catch (IllegalAccessException e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log("MOrientation", e);
                }
            }
        }

        return -1;
    }

}
