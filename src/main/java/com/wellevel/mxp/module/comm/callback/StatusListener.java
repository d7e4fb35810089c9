/*
 * ResourceUpdater.unzip passes an instance's onStatus to the unzip as its progress hook.
 */
package com.wellevel.mxp.module.comm.callback;

/**
 * Receives the progress of a job.
 */
public interface StatusListener {
	public void onStatus(int jobId, int typeId, String json);
}
