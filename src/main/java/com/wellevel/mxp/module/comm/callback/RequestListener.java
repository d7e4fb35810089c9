/*
 * Both outcome methods receive the request's parameter map; the size methods also pass the request
 * id and the bytes so far out of the total, for upload or download.
 */
package com.wellevel.mxp.module.comm.callback;

import java.util.HashMap;

/**
 * Receives the result and the progress of an HTTP request.
 */
public interface RequestListener {
	public void requestFailed (HashMap<?, ?> tcpParam);

	public void requestSuccessed (HashMap<?, ?> tcpParam);

	public void requestReceiveDataSize (HashMap<?, ?> tcpParam, int uniqueId, int curSize, int totalSize);

	public void requestSendDataSize (HashMap<?, ?> tcpParam, int uniqueId, int curSize, int totalSize);
}
