/*
 * Creates the progress dialog shown during the fallback install in the shared progress field.
 * Unlike setHybridResource it keeps the default style and keeps the reference even when nothing is
 * shown.
 */
package com.solvador.command;

import android.app.ProgressDialog;

import com.solvador.util.MessageResources;

final class ShowProgressTask implements Runnable {
    private ResourceUnzipThread task;

    ShowProgressTask(ResourceUnzipThread task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.delegator.progress = new ProgressDialog(this.task.delegator.mxp);
        this.task.delegator.progress.setMessage(MessageResources.getInstance().getString("mxp_resourceupdate_msg_initializing"));
        this.task.delegator.progress.setCancelable(false);
        this.task.delegator.progress.setCanceledOnTouchOutside(false);
        // Shown only while onAppDestroy has not run.
        if (MxpBaseDelegator.isDestroy == false) {
            this.task.delegator.progress.show();
        }
    }
}
