/*
 * Holds settable fields only: the text fields start as empty strings and the callback context is
 * null until set. autoPatch passes a bare instance to its synchronous requests, so none of these
 * fields are filled there.
 */
package com.wellevel.mxp.module.comm.bridge;

import org.apache.cordova.CallbackContext;

/**
 * The page's side of one request: its callback, the names of its progress functions and its id.
 */
public class CallBackManager {
	private CallbackContext callbackContext;
	private String sendCallback = "";
	private String receiveCallback = "";
	/**
	 * reqUniqueId and callbackName have setters but no getters in this class.
	 */
	private String reqUniqueId = "";
	private String callbackName = "";

	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	public CallbackContext getCallbackContext() {
		return callbackContext;
	}

	public void setSendCallback(String sendCallback) {
		this.sendCallback = sendCallback;
	}

	public String getSendCallback() {
		return sendCallback;
	}

	public void setReceiveCallback(String receiveCallback) {
		this.receiveCallback = receiveCallback;
	}

	public String getReceiveCallback() {
		return receiveCallback;
	}

	public void setReqUniqueId(String reqUniqueId) {
		this.reqUniqueId = reqUniqueId;
	}

	public void setCallbackName(String callbackName) {
		this.callbackName = callbackName;
	}
}
