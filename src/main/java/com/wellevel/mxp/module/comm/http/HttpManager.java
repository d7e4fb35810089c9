/*
 * Describes one HTTP request that is configured through its setters before it is sent. It is sent
 * either by requestSynchronous, which returns its result as a map, or by execute, which reports to
 * a RequestListener; cancel stops it. The only code here is setDownloadFile, which forwards to the
 * two-argument setDownloadTarget, so an implementation's setDownloadTarget governs both names.
 */
package com.wellevel.mxp.module.comm.http;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An HTTP request: its target, headers, body, files to upload or the file to download, sent at
 * once (requestSynchronous) or on a background thread (execute).
 */
public interface HttpManager {
	void setCallbackManager(CallBackManager callBackManager);

	void setRequestHost(String host, String port);

	void setRequestMethod(String method);

	void setRequestHeader(String name, String value);

	void setRequestHeaders(JSONObject headers);

	void setRequestURL(String url);

	void setRequestURI(String uri);

	void setRequestBody(String body);

	void setDefaultTimeOutSeconds(int seconds);

	void setDownloadTarget(String fileDirectory, String fileName);

	void setDownloadTarget(int uniqueId, String fileDirectory, String fileName);

	/** setDownloadTarget under its callers' other name. */
	default void setDownloadFile(String fileDirectory, String fileName) {
		setDownloadTarget(fileDirectory, fileName);
	}

	void setUploadFile(String path, String fileName, String fieldName);

	void setUploadFile(String path, String fileName, String fieldName, String mimeType);

	void setUploadFile(int uniqueId, String path, String fileName, String fieldName, String mimeType);

	void setUploadFiles(ArrayList<String> paths, ArrayList<String> fileNames, ArrayList<String> fieldNames, ArrayList<String> mimeTypes);

	void setUploadFiles(int uniqueId, ArrayList<String> paths, ArrayList<String> fileNames, ArrayList<String> fieldNames, ArrayList<String> mimeTypes);

	void setUploadValue(String name, String value);

	void cancel();

	HashMap<String, Object> requestSynchronous();

	void execute(RequestListener listener);
}
