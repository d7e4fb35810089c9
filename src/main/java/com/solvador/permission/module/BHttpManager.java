/*
 * Adds a storage-permission gate to the HTTP bridge, but only for requests that download or upload
 * files; all other requests go straight to the superclass. File requests fail when
 * MxpBaseProperties.storageEnable is off, and otherwise follow storageRequestUserPermission like
 * the other gated plugins. A deferred request keeps the JavaScript callback open until
 * onRequestPermissionsResult runs or rejects the stored call.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the HttpManager controller bridge.
 */
public class BHttpManager extends com.wellevel.mxp.module.comm.bridge.BHttpManager {


	private static boolean getReqUniqueId(JSONArray args) {
		boolean blnReturn = false;

		try {
			// Only the last argument is inspected, as the options object. If it is missing or not
			// an object, the exception is reported and the request is treated as not a file
			// transfer.
			JSONObject option = args.getJSONObject(args.length() - 1);
			// Request downloads or uploads files
			if (option.has("downLoadFilePath") || option.has("upLoadFiles")) {
				blnReturn = true;
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
		}

		return blnReturn;
	}


	private boolean requestPermissionAndExecute(PluginPermission permission, String action, JSONArray args, CallbackContext callbackContext) {
		this.activity.setRequestPermissionsResult(this, action, args, callbackContext);
		this.activity.requestPermissions(permission.getPermissions(), 119917);
		// A NO_RESULT with keepCallback true holds the callback open while the permission dialog
		// is shown.
		PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
		r.setKeepCallback(true);
		callbackContext.sendPluginResult(r);
		return true;
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws
			JSONException {

		if (!getReqUniqueId(args)) return super.execute(action, args, callbackContext);
		// With storage turned off, a file request gets a permission error and true, so no
		// permission dialog is shown.
		if (!MxpBaseProperties.storageEnable) {
			sendPermissionError(callbackContext);
			return true;
		}

		if (!PermissionChecker.getInstance().isRuntimePermissionSupported(activity)) {
			return super.execute(action, args, callbackContext);
		}

		if (PermissionChecker.getInstance().hasPermissions(this.activity, PluginPermission.STORAGE)) {
			if (MxpBaseProperties.storageRequestUserPermission.equals("always")) {
				return requestPermissionAndExecute(PluginPermission.STORAGE, action, args, callbackContext);
			} else {
				return super.execute(action, args, callbackContext);
			}
		} else {
			if (MxpBaseProperties.storageRequestUserPermission.equals("none")) {
				return sendPermissionError(callbackContext);
			} else {
				return requestPermissionAndExecute(PluginPermission.STORAGE, action, args, callbackContext);
			}
		}

	}

	/**
	 * Sends the {code, message} permission error through callbackContext.error; true lets execute
	 * return it as handled.
	 */
	private static boolean sendPermissionError(final CallbackContext callbackContext) {
		JSONObject errorObj = new JSONObject();

		try {
			errorObj.put("code", PermissionError.error.getCode());
			errorObj.put("message", PermissionError.error.getMessage());
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			e.printStackTrace();
		}
		callbackContext.error(errorObj);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[]
			grantResults, final String action, final JSONArray args, final CallbackContext callbackContext) {
		if (requestCode == 119917) {

			// Each grant entry is handled on its own: a granted entry runs the stored action and a
			// denied one sends the error.
			for (int grantResult : grantResults) {
				try {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						super.execute(action, args, callbackContext);
					} else {
						sendPermissionError(callbackContext);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}


}
