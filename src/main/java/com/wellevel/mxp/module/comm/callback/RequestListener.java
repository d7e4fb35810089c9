package com.wellevel.mxp.module.comm.callback;

import java.util.HashMap;

/**
 * Receives the result and the progress of an HTTP request.
 */
public interface RequestListener {
	public void requestFailed (HashMap<?, ?> tcpParam);

	public void requestSuccessed (HashMap<?, ?> tcpParam);

	public void requestReceiveDataSize (HashMap<?, ?> tcpParam, int curSize, int totalSize, int responseCode);

	public void requestSendDataSize (HashMap<?, ?> tcpParam, int curSize, int totalSize, int responseCode);
}
