/*
 * Extends a file plugin base class. It turns files into small JSON entries and resolves URLs or
 * content URIs to readable absolute paths. execute logs each call. It then hands write,
 * readAsDataURL and readAsText to a new thread that runs the base class's execute, and returns
 * true at once. Every other action runs synchronously in the base class. listDirectory builds its
 * array through the overridden toJsonEntry.
 */
package com.solvador.command.file;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvador.MXPApplication;
import com.solvador.log.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils extends com.solvador.plugins.FileUtils {
    @Override
    public final JSONObject toJsonEntry(File file) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("isFile", file.isFile());
        entry.put("isDirectory", file.isDirectory());
        entry.put("name", file.getName());
        entry.put("fullPath", file.getAbsolutePath());
        return entry;
    }

    public static String resolveFilePath(String url) throws IOException {
        String decoded = URLDecoder.decode(url, "UTF-8");
        File file;
        if (decoded.startsWith("content:")) {
            Uri uri = Uri.parse(decoded);
            // For content URIs, the path is read from the MediaStore DATA column of the first row
            // of the query.
            Cursor cursor = MXPApplication.getContext().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            file = new File(cursor.getString(columnIndex));

        } else {
            // Validates the URL; throws MalformedURLException otherwise
            new URL(decoded);
            if (decoded.startsWith("file://")) {
                file = new File(decoded.substring(7, decoded.length()));
            } else {
                file = new File(decoded);
            }
        }
        // A missing file raises FileNotFoundException and an unreadable one raises a plain
        // IOException. This lets callers tell the two cases apart.
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        if (!file.canRead()) {
            throw new IOException();
        }
        return file.getAbsolutePath();
    }

    /**
     * The argument is used as a plain path with no decoding. A path that names a regular file, or
     * a directory whose listFiles returns null, yields an empty array instead of an error.
     */
    public final JSONArray listDirectory(String url) throws FileNotFoundException, JSONException {
        File directory = new File(url);
        if (!directory.exists()) {
            throw new FileNotFoundException();
        }
        JSONArray entries = new JSONArray();
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    entries.put(toJsonEntry(files[i]));
                }
            }
        }
        return entries;
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext)
            throws JSONException {
        LogUtil.log("FileUtils", "execute call, action : " + action + ", data : " + data.toString());
        if (action.equals("write") || action.equals("readAsDataURL") || action.equals("readAsText")) {
            // The caller has already received true, so a JSONException inside the thread cannot
            // reach it. It is reported through the callback with JSON_EXCEPTION status instead.
            new Thread() {
                @Override
                public final void run() {
                    try {
                        FileUtils.super.execute(action, data, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                    }
                }
            }.start();
            return true;
        }
        return super.execute(action, data, callbackContext);
    }
}
