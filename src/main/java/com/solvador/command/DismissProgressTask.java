/*
 * Runs on the UI thread to dismiss the delegator's progress dialog, if one exists, and clear the
 * shared reference afterwards.
 */
package com.solvador.command;

final class DismissProgressTask implements Runnable {
    private ResourceUnzipThread task;

    DismissProgressTask(ResourceUnzipThread task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.delegator.progress != null) {
            this.task.delegator.progress.dismiss();
            this.task.delegator.progress = null;
        }
    }
}
