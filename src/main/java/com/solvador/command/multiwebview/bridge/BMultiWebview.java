/*
 * Receives calls from page JavaScript through Cordova's execute entry point, checks and unpacks
 * the JSON arguments for each action name, and forwards the work to one MultiWebviewController
 * created in initialize. Before close, show, hide and sendData, it asks the shared
 * MMultiWebviewManager singleton whether the id is known, so that registry and the controller must
 * agree on which webviews exist. Failures go back to the caller as a JSON error object from
 * errorToJson. Successful actions other than open and getWebviewList fall through to a bare
 * success call at the end of execute. Cordova runs initialize before execute, and the forwarding
 * helpers depend on the controller field it sets.
 */
package com.solvador.command.multiwebview.bridge;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.multiwebview.MMultiError;
import com.solvador.command.multiwebview.MMultiWebviewManager;
import com.solvador.command.multiwebview.MultiWebviewController;
import com.solvador.command.multiwebview.model.WebviewOptions;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that opens and controls multiple webviews
 */
public class BMultiWebview extends CordovaPlugin {

	private final static String TAG = "BMultiWebview";

	/**
	 * Built once in initialize and reused for every action; it stays null until then.
	 */
	private MultiWebviewController manager = null;

	/**
	 * Constant names are written verbatim as the keys of the error JSON, so renaming one changes
	 * what the JavaScript side receives.
	 */
	enum ErrorKey {
		code, message
	}

	/**
	 * Constant names are the exact JSON keys read by parseOptions, so renaming a constant changes
	 * the expected input.
	 */
	enum MultiWebviewProperties {
		strUrl, uniqueId, refresh, customData, clearCache, clearSessionCache, enableViewportScale, transitionDirection, transitionDuration, hide
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The guard keeps an existing controller if initialize runs again. The cast throws
		// ClassCastException when the host activity is not an MXPBaseActivity.
		if (manager == null) {
			manager = new MultiWebviewController((MXPBaseActivity) cordova
					.getActivity());
		}

		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {

		LogUtil.log(TAG, "execute call, action : " + action + ", data : "
				+ data.toString());

		if (action.equals("open")) {
			try {
				// Index 0 must be a JSON object. A missing index or a missing required key throws
				// JSONException, which the catch below answers with INVALID_PARAMETER.
				WebviewOptions options = parseOptions(data.getJSONObject(0));

				if (options == null) {
					callbackContext
							.error(errorToJson(MMultiError.INVALID_PARAMETER));
					return true;
				}
				// Empty id or URL is rejected even when the keys are present, because parseOptions
				// accepts any string, including "".
				if (options.getUniqueId() == null
						|| "".equals(options.getUniqueId())) {
					callbackContext
							.error(errorToJson(MMultiError.INVALID_PARAMETER));
					return true;
				}

				if (options.getStrUrl() == null
						|| "".equals(options.getStrUrl())) {
					callbackContext
							.error(errorToJson(MMultiError.INVALID_PARAMETER));
					return true;
				}

				// The callback is handed to the controller, and this branch returns without
				// answering it, unlike close, show, hide and the send actions, which reach the
				// success call at the end.
				openWebview(options, callbackContext);
				return true;
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
				callbackContext
						.error(errorToJson(MMultiError.INVALID_PARAMETER));
				return true;
			}

		} else if (action.equals("close")) {
			try {
				// isNull is also true when the array has no element at that index, so an empty
				// argument list is answered with INVALID_PARAMETER instead of throwing.
				if (data.isNull(0)) {
					callbackContext
							.error(errorToJson(MMultiError.INVALID_PARAMETER));
					return true;
				}
				String uniqueId = data.getString(0);

				// Optional arguments fall back to defaults. For ["w1"] the call uses direction ""
				// and duration 1000; for ["w1", null, 300] it uses "" and 300.
				String transitionDirection = "";
				if (!data.isNull(1)) {
					transitionDirection = data.getString(1);
				}

				int transitionDuration = 1000;

				if (!data.isNull(2)) {
					// A value that cannot be read as a number makes getInt throw, which is
					// reported as INVALID_PARAMETER.
					transitionDuration = data.getInt(2);
				}

				boolean result = closeWebview(uniqueId, transitionDirection,
						transitionDuration);
				// False means the registry had no webview under that id, so nothing was forwarded.
				// On success, control falls through to callbackContext.success() at the end of
				// execute.
				if (!result) {
					callbackContext
							.error(errorToJson(MMultiError.NOT_FOUND_WEBVIEW));
					return true;
				}
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
				callbackContext
						.error(errorToJson(MMultiError.INVALID_PARAMETER));
				return true;
			}
		} else if (action.equals("show")) {

			// Same argument layout and defaults as close: id, then optional direction, then
			// optional duration defaulting to 1000.
			try {
				if (data.isNull(0)) {
					callbackContext
							.error(errorToJson(MMultiError.INVALID_PARAMETER));
					return true;
				}
				String uniqueId = data.getString(0);

				String transitionDirection = "";
				if (!data.isNull(1)) {
					transitionDirection = data.getString(1);
				}

				int transitionDuration = 1000;

				if (!data.isNull(2)) {
					transitionDuration = data.getInt(2);
				}

				boolean result = showWebview(uniqueId, transitionDirection,
						transitionDuration);
				if (!result) {
					callbackContext
							.error(errorToJson(MMultiError.NOT_FOUND_WEBVIEW));
					return true;
				}
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
				callbackContext
						.error(errorToJson(MMultiError.INVALID_PARAMETER));
				return true;
			}

		} else if (action.equals("hide")) {

			// Same argument layout and defaults as close and show.
			try {
				if (data.isNull(0)) {
					callbackContext
							.error(errorToJson(MMultiError.INVALID_PARAMETER));
					return true;
				}
				String uniqueId = data.getString(0);

				String transitionDirection = "";
				if (!data.isNull(1)) {
					transitionDirection = data.getString(1);
				}

				int transitionDuration = 1000;

				if (!data.isNull(2)) {
					transitionDuration = data.getInt(2);
				}

				boolean result = hideWebview(uniqueId, transitionDirection,
						transitionDuration);

				if (!result) {
					callbackContext
							.error(errorToJson(MMultiError.NOT_FOUND_WEBVIEW));
					return true;
				}
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
				callbackContext
						.error(errorToJson(MMultiError.INVALID_PARAMETER));
				return true;
			}
		} else if (action.equals("sendData")) {
			try {
				// Arguments are positional: subType, target id, then payload object. All three are
				// required, so a missing or wrongly typed one throws and is reported as
				// INVALID_PARAMETER.
				String subType = data.getString(0);
				String uniqueId = data.getString(1);
				JSONObject pmdata = data.getJSONObject(2);

				boolean result = sendData(subType, uniqueId, pmdata);
				if (!result) {
					callbackContext
							.error(errorToJson(MMultiError.NOT_FOUND_WEBVIEW));
					return true;
				}
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
				callbackContext
						.error(errorToJson(MMultiError.INVALID_PARAMETER));
				return true;
			}

		} else if (action.equals("sendDataAllWebview")) {
			try {
				String subType = data.getString(0);
				JSONObject pmdata = data.getJSONObject(1);

				// There is no existence check here, and the broadcast gives no result, so
				// execution falls through to a plain success.
				sendDataToAllWebviews(subType, pmdata);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
				callbackContext
						.error(errorToJson(MMultiError.INVALID_PARAMETER));
				return true;
			}
		} else if (action.equals("getWebviewList")) {
			JSONArray jsonArray = getWebviewListJson();
			callbackContext.success(jsonArray);
			return true;
		}
		// Reached by successful close, show, hide, sendData and sendDataAllWebview calls. Any
		// action name not matched above also lands here and is answered with success rather than
		// an error.
		callbackContext.success();
		return true;
	}

	/**
	 * Every key except hide is read with a get method, so a missing key or a value of the wrong
	 * type throws JSONException to the caller. clearSessionCache is among those required keys.
	 * hide uses optBoolean and becomes false when absent.
	 */
	private static WebviewOptions parseOptions(JSONObject obj)
			throws JSONException {

		String uniqueId = obj
				.getString(MultiWebviewProperties.uniqueId.name());

		String strUrl = obj.getString(MultiWebviewProperties.strUrl.name());

		boolean refresh = obj.getBoolean(MultiWebviewProperties.refresh.name());

		JSONObject customData = obj
				.getJSONObject(MultiWebviewProperties.customData.name());

		boolean clearCache = obj
				.getBoolean(MultiWebviewProperties.clearCache.name());

		boolean clearSessionCache = obj
				.getBoolean(MultiWebviewProperties.clearSessionCache.name());

		String transitionDirection = obj
				.getString(MultiWebviewProperties.transitionDirection.name());

		int transitionDuration = obj
				.getInt(MultiWebviewProperties.transitionDuration.name());

		boolean hide = obj.optBoolean(MultiWebviewProperties.hide.name());

		return new WebviewOptions.Builder(uniqueId).setStrUrl(strUrl)
				.setRefresh(refresh).setCustomData(customData)
				.setClearCache(clearCache)
				.setTransitionDirection(transitionDirection)
				.setTransitionDuration(transitionDuration).setHide(hide)
				.build();
	}

	// 打开Webview
	private void openWebview(WebviewOptions options,
			CallbackContext callbackContext) {
		manager.openWebview(options, callbackContext);
	}

	// 关闭Webview
	private boolean closeWebview(String uniqueId, String transitionDirection,
			int transitionDuration) {
		// Existence is checked against the MMultiWebviewManager singleton, not the controller, so
		// a webview must be registered there before the controller is called. show, hide and
		// sendData follow the same pattern.
		if (MMultiWebviewManager.getInstance().hasWebview(uniqueId)) {
			manager.closeWebview(uniqueId, transitionDirection,
					transitionDuration);
			return true;
		}
		return false;
	}

	private boolean showWebview(String uniqueId, String transitionDirection,
			int transitionDuration) {
		if (MMultiWebviewManager.getInstance().hasWebview(uniqueId)) {
			manager.showWebview(uniqueId, transitionDirection,
					transitionDuration);
			return true;
		}
		return false;
	}

	private boolean hideWebview(String uniqueId, String transitionDirection,
			int transitionDuration) {

		if (MMultiWebviewManager.getInstance().hasWebview(uniqueId)) {
			manager.hideWebview(uniqueId, transitionDirection,
					transitionDuration);
			return true;
		}
		return false;
	}

	// 发送自己数据给其中一个Webview
	private boolean sendData(String subType, String uniqueId, JSONObject data) {

		if (MMultiWebviewManager.getInstance().hasWebview(uniqueId)) {
			manager.sendDataToWebview(subType, uniqueId, data);
			return true;
		}

		return false;
	}

	// 发送数据给所有Webview
	private void sendDataToAllWebviews(String subType, JSONObject data) {
		manager.broadcastData(subType, data);
	}

	// 返回Error JSONObject
	public static JSONObject errorToJson(MMultiError error) {
		JSONObject result = new JSONObject();
		try {
			result.put(ErrorKey.code.name(), error.getCode());
			result.put(ErrorKey.message.name(), error.getMessage());
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
		}
		return result;
	}

	/**
	 * Wraps the registry's string list in a JSONArray. An empty registry gives an empty array,
	 * still sent as success.
	 */
	private JSONArray getWebviewListJson() {
		ArrayList<String> webviewList = MMultiWebviewManager.getInstance().getWebviewList();
		return new JSONArray(webviewList);
	}

}
