package com.solvador.plugins;

import android.util.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * The page's file API: write [fileName, data, position] answers the bytes written,
 * readAsText [fileName, encoding] the text and readAsDataURL [fileName] a data URL.
 */
public class FileUtils extends CordovaPlugin {

    /** The mime type of a file name by its extension, or null. */
    public static String getMimeType(String path) {
        return MimeTypes.mimeTypeFromPath(path);
    }

    /**
     * Describes a file for the page by its bare name and absolute path.
     */
    public JSONObject toJsonEntry(File file) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("name", file.getName());
        entry.put("fullPath", file.getAbsolutePath());
        return entry;
    }

    private static String path(String fileName) {
        return fileName.startsWith("file://") ? fileName.substring(7) : fileName;
    }

    private static byte[] read(String fileName) throws IOException {
        File file = new File(path(fileName));
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            // A single read may return fewer bytes than asked, so it loops until the buffer is
            // full or the stream ends.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
        }
        return data;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            if (action.equals("write")) {
                byte[] data = args.getString(1).getBytes("UTF-8");
                File file = new File(path(args.getString(0)));
                file.getParentFile().mkdirs();
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    long position = args.optLong(2, 0);
                    // Cuts the file at the position before writing, so no bytes past the written
                    // data survive: a 10-byte file written with "ab" at position 4 ends with 6
                    // bytes.
                    out.setLength(position);
                    out.seek(position);
                    out.write(data);
                }
                // The answer counts UTF-8 bytes, so "é" answers 2.
                callbackContext.success(data.length);
            } else if (action.equals("readAsText")) {
                String encoding = args.optString(1, "UTF-8");
                // An empty encoding falls back to UTF-8, the same as a missing one.
                callbackContext.success(new String(read(args.getString(0)), Charset.forName(encoding.isEmpty() ? "UTF-8" : encoding)));
            } else if (action.equals("readAsDataURL")) {
                String fileName = args.getString(0);
                String mime = getMimeType(fileName);
                // Without a known mime type the URL starts "data:;base64,"; NO_WRAP keeps the
                // Base64 on one line.
                callbackContext.success("data:" + (mime == null ? "" : mime) + ";base64," + Base64.encodeToString(read(fileName), Base64.NO_WRAP));
            } else {
                return false;
            }
        } catch (IOException e) {
            callbackContext.error(e.getMessage());
        }
        return true;
    }
}
