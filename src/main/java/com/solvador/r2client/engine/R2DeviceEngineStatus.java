/*
 * Holds process-wide flags and references as static fields that any thread may set through
 * synchronized setters, so writes are made under the class lock. It also stores the last reflect
 * time as decimal milliseconds in a small file in the app's files folder. setUpdateTime overwrites
 * that file, getUpdateTime reads it back trimmed, and removeUpdateTimeFile deletes it so the next
 * read answers null.
 */
package com.solvador.r2client.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.solvador.command.MXPBaseActivity;
import com.solvador.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * State of the R2 developer engine shared by its threads and the main screen, and the time of the
 * last R2 reflect, kept in a file of the app.
 */
public final class R2DeviceEngineStatus {
	private static final String UPDATE_TIME_FILE = "r2_update_time";

	public static boolean serverRunFlag;
	public static boolean isBusy;
	public static boolean dimmingOn;
	public static boolean isDebuggable;
	public static boolean isExecutingUpdateResource;
	public static boolean isHybridlayoutSplitExist;
	public static boolean isHybridlayoutSplitShowing;
	public static View targetView;
	public static MXPBaseActivity mxp;
	/**
	 * Reached only through its synchronized getter and setter.
	 */
	private static R2DeviceEngine r2ClientManager;

	/**
	 * Only static members; no instances.
	 */
	private R2DeviceEngineStatus() {
	}

	public static synchronized void setServerRunFlag(boolean flag) {
		serverRunFlag = flag;
	}

	public static synchronized void setIsBusy(boolean busy) {
		isBusy = busy;
	}

	public static synchronized void setDimmingOn(boolean on) {
		dimmingOn = on;
	}

	public static synchronized void setIsDebuggable(boolean debuggable) {
		isDebuggable = debuggable;
	}

	public static synchronized void setIsExecutingUpdateResource(boolean executing) {
		isExecutingUpdateResource = executing;
	}

	public static synchronized void setTargetView(View view) {
		targetView = view;
	}

	public static synchronized R2DeviceEngine getR2ClientManager() {
		return r2ClientManager;
	}

	public static synchronized void setR2ClientManager(R2DeviceEngine manager) {
		r2ClientManager = manager;
	}

	/** When this build of the app was installed, in milliseconds. */
	public static String getAppBuildTime(Context context) {
		try {
			// lastUpdateTime changes with each install or update of the package, so it tells one
			// installed build from the next.
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.log("R2DeviceEngineStatus", e);
			// Answers "0", after logging, when the package info can't be found.
			return "0";
		}
	}

	/** Records now as the time of the last reflect. */
	public static void setUpdateTime(Context context) {
		// FileOutputStream truncates on open, so only the latest time is kept; a write failure is
		// logged and may leave the file empty.
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), UPDATE_TIME_FILE))) {
			out.write(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LogUtil.log("R2DeviceEngineStatus", e);
		}
	}

	/** The time of the last reflect in milliseconds, or null when there was none. */
	public static String getUpdateTime(Context context) {
		File file = new File(context.getFilesDir(), UPDATE_TIME_FILE);
		if (!file.exists()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			// Math.max turns the -1 that read answers at end of stream into zero characters.
			int read = in.read(data);
			return new String(data, 0, Math.max(read, 0), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			LogUtil.log("R2DeviceEngineStatus", e);
			return null;
		}
	}

	public static void removeUpdateTimeFile(Context context) {
		new File(context.getFilesDir(), UPDATE_TIME_FILE).delete();
	}
}
