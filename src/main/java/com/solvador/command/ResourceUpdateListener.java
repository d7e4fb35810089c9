/*
 * Passed to ZipHelper as the unzip progress callback, it posts every report to the UI thread as a
 * ResourceProgressTask.
 */
package com.solvador.command;

import com.wellevel.mxp.module.comm.callback.KeyValuePair;

final class ResourceUpdateListener implements KeyValuePair.StatusListener {
    final ResourceUnzipThread unzipThread;

    ResourceUpdateListener(ResourceUnzipThread thread) {
        this.unzipThread = thread;
    }

    @Override
    public final void onStatus(int current, int total, String key) {
        this.unzipThread.delegator.mxp.runOnUiThread(new ResourceProgressTask(this, current, total));
        // Once current reaches total, the dialog is dismissed, the app version promoted and
        // runMainPage called; with a total of 0, the first report already does this.
        if (current >= total) {
            if (this.unzipThread.delegator.progress != null) {
                this.unzipThread.delegator.progress.dismiss();
            }
            this.unzipThread.delegator.setResourceUpdateAppVersion();
            this.unzipThread.delegator.runMainPage();
        }
    }
}
