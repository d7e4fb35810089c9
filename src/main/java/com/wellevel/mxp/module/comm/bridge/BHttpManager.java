/*
 * Bridges JavaScript calls from a Cordova web view to native HTTP and cookie handling. execute
 * dispatches on the action name: it builds a CallBackManager from the argument array, picks an
 * HttpManager, records it in requestMap under the caller's reqUniqueId, and copies request
 * settings from the last argument object through applyRequestArgs. It then either runs the request
 * inline (requestSynchronous) or starts it so results arrive later through a RequestListener. Two
 * listeners answer those later results: this plugin itself answers requestAsynchronous with a
 * response field, while the inner listener answers request with header, body and status. Both push
 * upload and download progress to named JavaScript functions through the activity, and requestMap
 * lets requestCommCancel find an earlier request by the same id.
 */
package com.wellevel.mxp.module.comm.bridge;

import com.wellevel.mxp.module.comm.callback.KeyValuePair;
import com.wellevel.mxp.module.comm.cookie.CookieManager2;
import com.wellevel.mxp.module.comm.http.HttpManager;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.wellevel.mxp.module.comm.http.MHttpManagerReport;
import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestListener so the requestAsynchronous path can pass this instance to
 * HttpManager.execute.
 */
public class BHttpManager extends CordovaPlugin implements KeyValuePair.RequestListener {

	/**
	 * Set in initialize; progress callbacks use it to run JavaScript, and applyRequestArgs uses
	 * its files directory as the fallback path.
	 */
	protected MxpActivity activity = null;
	/**
	 * Keyed by reqUniqueId, or by the empty string when the caller sent none; a later request with
	 * the same key replaces the earlier one, so requestCommCancel reaches only the latest. Null
	 * until initialize runs.
	 */
	private HashMap<String, HttpManager> requestMap;
	/**
	 * Completion handler for the request action only; unlike this class's own callbacks it reports
	 * header, body and status through buildResponseJson.
	 */
	private KeyValuePair.RequestListener listener;
	private String pendingKey;

	public BHttpManager() {
		listener = new KeyValuePair.RequestListener() {
			@Override
			public void requestSuccessed(HashMap<?, ?> map) {
				CallBackManager cbm = null;
				try {
					// The CallBackManager travels inside the result map and is taken out here;
					// buildResponseJson reads only header, body and status, so the reply holds
					// just those keys.
					cbm = (CallBackManager) map.remove("callBackManager");
					cbm.getCallbackContext().success(buildResponseJson(map));
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(HTTP_TAG, e);
				}
			}

			@Override
			public void requestSendDataSize(HashMap<?, ?> hashMap,
											int uniqueId, int curSize, int totalSize) {
				CallBackManager cbm = (CallBackManager) hashMap
						.get("callBackManager");
				String sendCallback = cbm.getSendCallback();
				// An empty function name means the caller wants no send progress; otherwise a call
				// such as onSend(512,2048) runs in the web view for curSize 512 of totalSize 2048.
				if ("".equals(sendCallback))
					return;
				StringBuilder buildStr = new StringBuilder();
				buildStr.append(sendCallback).append("(").append(curSize)
						.append(",").append(totalSize).append(")");
				activity.sendJavascript(buildStr.toString());
			}

			@Override
			public void requestReceiveDataSize(HashMap<?, ?> hashMap,
											   int uniqueId, int curSize, int totalSize) {
				CallBackManager cbm = (CallBackManager) hashMap
						.get("callBackManager");
				String receiveCallback = cbm.getReceiveCallback();
				// Same pattern for download progress, using the name given as the second argument
				// to execute.
				if ("".equals(receiveCallback))
					return;
				StringBuilder buildStr = new StringBuilder();
				buildStr.append(receiveCallback).append("(")
						.append(curSize).append(",").append(totalSize)
						.append(")");
				activity.sendJavascript(buildStr.toString());
			}

			@Override
			public void requestFailed(HashMap<?, ?> map) {
				JSONObject jsonObject = null;
				try {
					jsonObject = buildResponseJson(map);
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(HTTP_TAG, e);
				} finally {
					// The error reply sits in finally so the caller is answered even when the map
					// cannot be turned into JSON, in which case jsonObject is still null.
					CallBackManager cbm = (CallBackManager) map
							.get("callBackManager");
					cbm.getCallbackContext().error(jsonObject);
				}
			}
		};
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast requires the host activity to be an MxpActivity; requestMap is created here, so
		// putRequest and getRequest do nothing before initialize.
		this.activity = (MxpActivity) cordova.getActivity();
		requestMap = new HashMap<String, HttpManager>();
		super.initialize(cordova, webView);
	}

	/**
	 * Copies header (String to String map), body (String) and status (Integer) into JSON, skipping
	 * absent keys; e.g. {status=200, body="ok"} becomes {"body":"ok","status":200}.
	 */
	private static JSONObject buildResponseJson(HashMap<?, ?> map)
			throws JSONException {
		JSONObject rtnJson = new JSONObject();
		// header - map
		if (map.containsKey("header")) {
			HashMap<?, ?> headerMap = (HashMap<?, ?>) map.get("header");
			Iterator<?> headerIterator = headerMap.keySet().iterator();
			JSONObject headerJson = new JSONObject();

			while (headerIterator.hasNext()) {
				String key = (String) headerIterator.next();
				String val = (String) headerMap.get(key);
				headerJson.put(key, val);
			}
			rtnJson.put("header", headerJson);
		}
		// body - string
		if (map.containsKey("body")) {
			rtnJson.put("body", (String) map.get("body"));
		}
		// status - int
		if (map.containsKey("status")) {
			rtnJson.put("status", ((Integer) map.get("status")).intValue());
		}
		return rtnJson;
	}

	private void putRequest(String key, HttpManager httpManager) {
		if (requestMap != null)
			requestMap.put(key, httpManager);
	}

	private HttpManager getRequest(String key) {
		if (requestMap != null)
			return requestMap.get(key);
		else
			return null;
	}

	/**
	 * Returns the empty string when the array is empty, the key is missing, or the last element is
	 * not a JSON object, since getJSONObject then throws and the exception is only reported.
	 */
	private static String getReqUniqueId(JSONArray data) {
		String reqUniqueId = "";
		try {
			if (data.length() > 0) {
				JSONObject jsonObj = data.getJSONObject(data.length() - 1);
				if (jsonObj.has("reqUniqueId")) {
					reqUniqueId = jsonObj.getString("reqUniqueId");
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(HTTP_TAG, e);
		}
		return reqUniqueId;
	}

	/**
	 * Expects the send and receive progress function names at indexes 0 and 1; if either cannot be
	 * read as a string, the exception is reported and null is returned.
	 */
	private CallBackManager createCallBackManager(JSONArray data,
												  CallbackContext callbackContext) {
		CallBackManager cbm = new CallBackManager();
		try {
			cbm.setCallbackContext(callbackContext);
			cbm.setSendCallback(data.getString(0));
			cbm.setReceiveCallback(data.getString(1));
			cbm.setReqUniqueId(getReqUniqueId(data));
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(HTTP_TAG, e);
			cbm = null;
		}
		return cbm;
	}

	private static final String HTTP_TAG = "BHttpManager";

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log(HTTP_TAG, "execute call, action : " + action + ", data : " + data.toString());
		// Built for every action; cancel and unrecognized actions never use it.
		CallBackManager cbm = createCallBackManager(data, callbackContext);
		HttpManager httpManager;
		// Only request uses MHttpManagerReport; every other action gets an MHttpManager, including
		// actions that never send anything.
		if (action.equals("request")) {
			httpManager = new MHttpManagerReport();
		} else {
			httpManager = new MHttpManager();
		}
		String key = getReqUniqueId(data);
		try {
			if (action.equals("requestSynchronous")) {
				LogUtil.log(HTTP_TAG, "requestSynchronous");
				httpManager.setCallbackManager(cbm);
				putRequest(key, httpManager);
				// For this action applyRequestArgs only configures the manager and starts nothing;
				// the result is read from the map that requestSynchronous returns.
				applyRequestArgs(httpManager, data, action);
				JSONObject result = new JSONObject();
				HashMap<String, Object> map = httpManager.requestSynchronous();
				Integer statusCode = (Integer) map.get("responseCode");
				if (HttpUtil.isSuccessHttpCode(statusCode)) { // 정상 응답
					// result is only logged on this branch; the caller gets the parsed object, or
					// the raw string for text such as OK or a JSON array.
					String responseStr = map.get("response").toString();
					try { // JSONObject 로 생성한다.
						JSONObject object = new JSONObject(responseStr);
						result.put("response", object);
						callbackContext.success(object);
					} catch (JSONException e) { // 문자열도 허용한다.
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log(HTTP_TAG, e);
						result.put("response", responseStr);
						callbackContext.success(responseStr);
					}
				} else { // 비 정상 응답
					// Only the status code goes back as the error payload; the response body is
					// not included.
					result.put("responseCode", statusCode);
					callbackContext.error(result);
				}
				LogUtil.log(HTTP_TAG, result);
				return true;
			} else if (action.equals("requestAsynchronous")) {
				LogUtil.log(HTTP_TAG, "requestAsynchronous");
				httpManager.setCallbackManager(cbm);
				putRequest(key, httpManager);
				applyRequestArgs(httpManager, data, action);
				// The reply comes later through this class's requestSuccessed or requestFailed,
				// once applyRequestArgs has started the request.
				return true;
			} else if (action.equals("requestCommCancel")) {
				// Looks up by the reqUniqueId in this call's arguments, so a cancel must carry the
				// same id as the request it targets; an unknown id yields an ERROR reply.
				HttpManager http = getRequest(key);
				if (http != null) {
					cancelRequest(http);
					LogUtil.log(HTTP_TAG, "");
					callbackContext.success();
					return true;
				} else {
					callbackContext.error(PluginResult.Status.ERROR.name());
					return true;
				}
			} else if (action.equals("getSession")) {
				LogUtil.log(HTTP_TAG, "getSession");
				httpManager.setCallbackManager(cbm);
				putRequest(key, httpManager);
				// data[0] is the cookie domain; each name and value pair returned by
				// CookieManager2 becomes a property of the reply object.
				HashMap<String, String> map = getSessionMap(data.getString(0));
				Object[] objects = map.keySet().toArray();
				JSONObject result = new JSONObject();
				for (int i = 0; i < objects.length; i++) {
					result.put((String) objects[i], map.get(objects[i]));
				}
				LogUtil.log(HTTP_TAG, result);
				callbackContext.success(result);
				return true;
			} else if (action.equals("addSession")) {
				LogUtil.log(HTTP_TAG, "addSession");
				httpManager.setCallbackManager(cbm);
				putRequest(key, httpManager);
				String domain = data.getString(0);
				JSONObject jsonObject = data.getJSONObject(1);
				// Only the values of data[1] are passed on, as strings, and the property names are
				// dropped; {"a":"SID=1"} becomes the list ["SID=1"].
				Iterator<?> iterator = jsonObject.keys();
				ArrayList<String> arrayList = new ArrayList<String>();
				while (iterator.hasNext()) {
					String tmpkey = (String) iterator.next();
					arrayList.add(jsonObject.get(tmpkey).toString());
				}
				addSessionValues(domain, arrayList);
				LogUtil.log(HTTP_TAG, "");
				callbackContext.success();
				return true;
			} else if (action.equals("deleteSession")) {
				LogUtil.log(HTTP_TAG, "deleteSession");
				httpManager.setCallbackManager(cbm);
				putRequest(key, httpManager);
				String domain = data.getString(0);
				// Clears the stored values for the domain in data[0] and replies with no payload.
				clearSession(domain);
				LogUtil.log(HTTP_TAG, "");
				callbackContext.success();
				return true;
			} else if (action.equals("request")) {
				LogUtil.log(HTTP_TAG, "request");
				httpManager.setCallbackManager(cbm);
				putRequest(key, httpManager);
				// Started through the inner listener, so the reply carries header, body and status
				// rather than a response field.
				applyRequestArgs(httpManager, data, action);
				return true;
			} else {
				// Returning false leaves Cordova to treat the action as unknown; every handled
				// action replies first and then returns true, even on failure.
				LogUtil.log(HTTP_TAG, "");
				return false;
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(HTTP_TAG, e);
			callbackContext.error(PluginResult.Status.JSON_EXCEPTION.name());
			return true;
		} catch (ParseException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(HTTP_TAG, e);
			callbackContext.error(PluginResult.Status.ERROR.name());
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(HTTP_TAG, e);
			callbackContext.error(PluginResult.Status.ERROR.name());
			return true;
		}
	}

	/**
	 * These wrappers forward each setting to the HttpManager unchanged.
	 */
	private static void setRequestHost(HttpManager httpManager, String host,
									   String port) {
		httpManager.setRequestHost(host, port);
	}

	private static void setRequestMethod(HttpManager httpManager,
										 String method) {
		httpManager.setRequestMethod(method);
	}

	private static void setRequestHeader(HttpManager httpManager, String key,
										 String value) {
		httpManager.setRequestHeader(key, value);
	}

	private static void setRequestHeaders(HttpManager httpManager,
										  JSONObject headerValues) {
		httpManager.setRequestHeaders(headerValues);
	}

	private static void setRequestURL(HttpManager httpManager, String url) {
		httpManager.setRequestURL(url);
	}

	private static void setRequestURI(HttpManager httpManager, String uri) {
		httpManager.setRequestURI(uri);
	}

	private static void setRequestBody(HttpManager httpManager, String body) {
		httpManager.setRequestBody(body);
	}

	private static void setTimeoutSeconds(HttpManager httpManager, int timeout) {
		httpManager.setDefaultTimeOutSeconds(timeout);
	}

	private static void setDownloadFile(HttpManager httpManager, String dir,
										String fileName) {
		httpManager.setDownloadFile(dir, fileName);
	}

	private static void applyUploadFile(HttpManager httpManager,
										String filePath, String fileName, String fieldName, String mimeType) {
		httpManager.setUploadFile(filePath, fileName, fieldName, mimeType);
	}

	private static void applyUploadValue(HttpManager httpManager, String key,
										 String value) {
		httpManager.setUploadValue(key, value);
	}

	/**
	 * Passes this plugin as listener, so results arrive in the requestSuccessed and requestFailed
	 * methods below.
	 */
	private void startAsynchronous(HttpManager httpManager) {
		httpManager.execute(this);
	}

	/**
	 * Uses the inner listener instead, which formats results with buildResponseJson.
	 */
	private void startRequest(HttpManager httpManager) {
		httpManager.execute(listener);
	}

	private static void cancelRequest(HttpManager httpManager) {
		httpManager.cancel();
	}

	/**
	 * Answers the requestAsynchronous path; the payload holds responseCode when the map has one
	 * and is otherwise empty. The reply sits in finally so it is sent even if building the JSON
	 * fails.
	 */
	@Override
	public void requestFailed(HashMap<?, ?> map) {
		JSONObject jsonObject = new JSONObject();
		try {
			if (map.containsKey("responseCode")) {
				jsonObject.put("responseCode",
						map.get("responseCode"));
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(HTTP_TAG, e);
		} finally {
			CallBackManager cbm = (CallBackManager) map.get("callBackManager");
			cbm.getCallbackContext().error(jsonObject);
		}
	}

	@Override
	public void requestReceiveDataSize(HashMap<?, ?> map, int uniqueId,
									   int curSize, int totalSize) {
		CallBackManager cbm = (CallBackManager) map.get("callBackManager");
		String receiveCallback = cbm.getReceiveCallback();
		if ("".equals(receiveCallback))
			return;
		StringBuilder buildStr = new StringBuilder();
		buildStr.append(receiveCallback).append("(").append(curSize)
				.append(",").append(totalSize).append(")");
		activity.sendJavascript(buildStr.toString());
	}

	@Override
	public void requestSendDataSize(HashMap<?, ?> map, int uniqueId,
									int curSize, int totalSize) {
		CallBackManager cbm = (CallBackManager) map.get("callBackManager");
		String sendCallback = cbm.getSendCallback();
		if ("".equals(sendCallback))
			return;
		StringBuilder buildStr = new StringBuilder();
		buildStr.append(sendCallback).append("(").append(curSize)
				.append(",").append(totalSize).append(")");
		activity.sendJavascript(buildStr.toString());
	}

	/**
	 * "response" ends up a JSONObject when the text parses as one and the raw string otherwise;
	 * with no response key the reply is an empty object. The success call sits in finally, so it
	 * is sent in every case.
	 */
	@Override
	public void requestSuccessed(HashMap<?, ?> map) {
		JSONObject jsonObject = new JSONObject();
		try {
			if (map.containsKey("response")) {
				// 문자열을 먼저 넣고
				jsonObject.put("response", map.get("response").toString());
				String responseStr = map.get("response").toString();
				try { // JSONObject 로 생성한다.
					JSONObject responseJson = new JSONObject(responseStr);
					jsonObject.put("response", responseJson);
				} catch (JSONException e) { // 문자열도 허용한다.
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(HTTP_TAG, e);
					jsonObject.put("response", responseStr);
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(HTTP_TAG, e);
		} finally {
			CallBackManager cbm = (CallBackManager) map.get("callBackManager");
			cbm.getCallbackContext().success(jsonObject);
		}
	}

	/**
	 * These cookie helpers pass the domain straight to CookieManager2.
	 */
	private static HashMap<String, String> getSessionMap(String domain) {
		return CookieManager2.getValues(domain);
	}

	private static void addSessionValues(String domain,
										 List<String> cookieArrayList) {
		CookieManager2.addValues(domain, cookieArrayList);
	}

	private static void clearSession(String domain) {
		CookieManager2.clearValues(domain);
	}

	/**
	 * Reads every setting from the last argument object, the same one that carries reqUniqueId; a
	 * setting that is absent is simply not applied.
	 */
	private void applyRequestArgs(HttpManager httpManager, JSONArray data, String action) {
		try {
			JSONObject infoJson = data.getJSONObject(data.length() - 1);
			if (infoJson.has("reqHostDomain")) {
				String host = infoJson.getString("reqHostDomain");
				// Port defaults to "80" when only reqHostDomain is given.
				String port = "80";
				if (infoJson.has("reqHostPort"))
					port = infoJson.getString("reqHostPort");
				LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action + " domain = " + host + " , port : " + port);
				setRequestHost(httpManager, host, port);
			}
			if (infoJson.has("reqMethod")) {
				String method = infoJson.getString("reqMethod");
				LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action + " method = " + method);
				setRequestMethod(httpManager, method);
			}
			if (infoJson.has("reqHeaderValues")) {
				JSONObject reqHeaderValues = infoJson.getJSONObject("reqHeaderValues");
				LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action + " reqHeaderValues = " + reqHeaderValues.toString());
				// An empty header object is logged but not applied.
				if (reqHeaderValues.length() > 0) {
					setRequestHeaders(httpManager, reqHeaderValues);
				}
			}
			if (infoJson.has("reqUrl")) {
				String url = infoJson.getString("reqUrl");
				LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action + " url = " + url);
				setRequestURL(httpManager, url);
			}
			if (infoJson.has("reqUri")) {
				String uri = infoJson.getString("reqUri");
				LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action + " uri = " + uri);
				setRequestURI(httpManager, uri);
			}
			if (infoJson.has("bodyData")) {
				Object value = infoJson.get("bodyData");
				LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action + " bodyData = " + value.toString());
				// Only a string body is applied; a JSON object or number under bodyData is logged
				// and ignored.
				if (value.getClass().equals(String.class)) {
					String body = infoJson.getString("bodyData");
					setRequestBody(httpManager, body);
				}
			}
			if (infoJson.has("timeoutSec")) {
				// getInt accepts numbers and numeric strings and truncates decimals, so "30" and
				// 30.9 both give 30; any other value throws and ends argument parsing.
				int timeoutSeconds = infoJson.getInt("timeoutSec");
				LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action + " timeoutSec = " + timeoutSeconds);
				setTimeoutSeconds(httpManager, timeoutSeconds);
			}
			if (infoJson.has("downLoadFilePath")) {
				String downLoadFilePath = infoJson.getString("downLoadFilePath");
				String downLoadFileName = "";
				if (infoJson.has("downLoadFileName")) {
					downLoadFileName = infoJson.getString("downLoadFileName");
				}
				String path = activity.getFilesDir().getPath();
				LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action + " downLoadFilePath = " + downLoadFilePath + ", downLoadFileName = " + downLoadFileName);
				// without a usable path, download into the app's files directory
				if (downLoadFilePath != null && !downLoadFilePath.equals("null")
						&& !downLoadFilePath.equals("")) {
					path = downLoadFilePath;
				}
				// downLoadFileName is the empty string when the caller gave none.
				setDownloadFile(httpManager, path, downLoadFileName);
			}
			if (infoJson.has("upLoadFiles")) {
				JSONArray upLoadFileArray = infoJson.getJSONArray("upLoadFiles");
				if (upLoadFileArray.length() > 0) {
					for (int i = 0; i < upLoadFileArray.length(); i++) {
						JSONObject upLoadFilePathJson = upLoadFileArray.getJSONObject(i);
						// Per-entry defaults: empty server file name, multipart field "file",
						// empty mimeType.
						String serverFileName = "";
						String mimeType = "";
						String path = "";
						String key = "file";
						if (upLoadFilePathJson.has("path")) {
							path = upLoadFilePathJson.getString("path");
						}
						if (upLoadFilePathJson.has("name")) {
							serverFileName = upLoadFilePathJson.getString("name");
						}
						if (upLoadFilePathJson.has("key")) {
							key = upLoadFilePathJson.getString("key");
						}
						if (upLoadFilePathJson.has("mimeType")) {
							// An explicit empty mimeType becomes null, while a missing one stays
							// the empty string, so the manager receives the two cases differently.
							mimeType = upLoadFilePathJson.getString("mimeType");
							if ("".equals(mimeType))
								mimeType = null;
						}
						LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action
								+ " upLoadFiles : path = " + path
								+ ", name = " + serverFileName
								+ ", key = " + key
								+ ", mimeType = " + mimeType);
						String fullPath = activity.getFilesDir().getPath();
						// An empty or "null" path falls back to the files directory itself.
						if (path == null || path.equals("null")
								|| path.equals("")) {
							path = fullPath;
						} else {
							// local file 처리
							if (path.contains("://")
									&& !path.startsWith("content")) {
								try {
									path = FileUtils.resolveFilePath(path);
								} catch (Throwable t) {
									MXPReportHandler.getInstance().reportException(t);
									t.printStackTrace();	
									path = fullPath;
								}
							}
						}
						applyUploadFile(httpManager, path, serverFileName, key, mimeType);
					}
				}
			}
			if (infoJson.has("upLoadValues")) {
				JSONObject upLoadValueJson = infoJson.getJSONObject("upLoadValues");
				Iterator<?> itr = upLoadValueJson.keys();
				// Every upload value is sent as a string, so 5 and true arrive as "5" and "true".
				while (itr.hasNext()) {
					String uploadValueKey = (String) itr.next();
					String uploadValue = upLoadValueJson.get(uploadValueKey).toString();
					LogUtil.log(HTTP_TAG, "[DEBUG] Request " + action
							+ " upLoadValues : uploadValueKey = "
							+ uploadValueKey + ", uploadValue = " + uploadValue);
					applyUploadValue(httpManager, uploadValueKey, uploadValue);
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(HTTP_TAG, e);
		} finally {
			// Starting in finally means the request is sent even after a JSONException, with
			// whatever settings were applied before it; requestSynchronous and the session actions
			// start nothing here.
			if (action.equals("requestAsynchronous")) {
				startAsynchronous(httpManager);
			} else if (action.equals("request")) {
				startRequest(httpManager);
			}
		}
	}
}
