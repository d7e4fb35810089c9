/*
 * Applies one unzip progress report to the shared progress dialog on the UI thread, scaling
 * current of total to 0–100; skipped once the dialog reference is cleared.
 */
package com.solvador.command;

final class ResourceProgressTask implements Runnable {
    private ResourceUpdateListener listener;
    private int current, total;

    ResourceProgressTask(ResourceUpdateListener listener, int current, int total) {
        this.listener = listener;
        this.current = current;
        this.total = total;
    }

    @Override
    public final void run() {
        if (this.listener.unzipThread.delegator.mxp != null && this.listener.unzipThread.delegator.progress != null) {
            this.listener.unzipThread.delegator.progress.setMax(100);
            // Example: 3 of 12 files gives 0.25 × 100 = 25.
            this.listener.unzipThread.delegator.progress.setProgress((int) (((double) this.current / this.total) * 100));
        }
    }
}
