/*
 * Builds a non-cancelable error alert for the delegator's activity and shows it on the UI thread,
 * where displayError posts it. The button listener reads finishActivity to decide whether the
 * activity closes.
 */
package com.solvador.command;

import android.app.AlertDialog;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

final class ErrorDialogTask implements Runnable {
    final MxpBaseDelegator delegator;
    private String message;
    private String title;
    private String buttonText;
    final boolean finishActivity;

    ErrorDialogTask(MxpBaseDelegator delegator, String message, String title, String buttonText, boolean exit) {
        this.delegator = delegator;
        this.message = message;
        this.title = title;
        this.buttonText = buttonText;
        this.finishActivity = exit;
    }

    public final void run() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.delegator.mxp);
            builder.setMessage(this.message);
            builder.setTitle(this.title);
            builder.setCancelable(false);
            builder.setPositiveButton(this.buttonText, new ErrorDialogClickListener(this));
            // After onAppDestroy sets the shared static flag, the dialog is configured but never
            // shown.
            if (MxpBaseDelegator.isDestroy == false) {
                builder.create();
                builder.show();
            }
        } catch (Exception ex) {
            // Any failure while building or showing is reported and logged, and then the activity
            // is finished whatever the exit flag says.
            MXPReportHandler.getInstance().reportException(ex);
            LogUtil.log("MxpBaseDelegator", ex);
            this.delegator.mxp.finish();
        }
    }
}
