/*
 * Handles the error dialog's only button: it closes the dialog and finishes the activity only when
 * the task was built with exit set.
 */
package com.solvador.command;

import android.content.DialogInterface;

final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    private ErrorDialogTask task;

    ErrorDialogClickListener(ErrorDialogTask task) {
        this.task = task;
    }

    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (this.task.finishActivity) {
            this.task.delegator.mxp.finish();
        }
    }
}
