/*
 * A Cordova plugin whose single log action sends page messages to logcat at the priority that
 * matches the level name, and can also append them with a timestamp to a file. The file is
 * resolved once in initialize, so execute relies on initialize having run.
 */
package com.solvador.log.bridge;

import android.util.Log;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The page's logger: log [message, level] writes the line to the app's log and, with FileLogUse,
 * appends it to files/log/mxp.log.
 */
public class BLogger extends CordovaPlugin {
	public static final String LOG_FILE = "log/mxp.log";
	private static final String TAG = "BLogger";

	private File logFile;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		logFile = new File(cordova.getActivity().getFilesDir(), LOG_FILE);
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (!action.equals("log")) {
			return false;
		}
		String message = args.getString(0);
		String level = args.optString(1, "DEBUG");
		// Ranks shift up by Log.VERBOSE (2) onto the Android priorities: "WARN" gives 3 + 2 = 5,
		// which is Log.WARN. NONE would give 8, so the value is capped at Log.ASSERT (7).
		Log.println(Math.min(Log.ASSERT, LogUtil.getLogLevel(level) + Log.VERBOSE), TAG, message);
		if (MxpBaseProperties.FileLogUse) {
			// Creates the log folder if it is missing; the append flag keeps earlier lines.
			logFile.getParentFile().mkdirs();
			try (FileWriter out = new FileWriter(logFile, true)) {
				out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " <" + level + "> " + message + "\n");
			} catch (IOException e) {
				// A write failure is reported to the page as an error, although the line has
				// already gone to logcat.
				callbackContext.error(e.getMessage());
				return true;
			}
		}
		callbackContext.success();
		return true;
	}
}
