/*
 * Handles the button of the storage permission explanation dialog: it dismisses the dialog and
 * requests storage permission, and the answer arrives in onRequestPermissionsResult.
 */
package com.solvador.command;

import android.content.DialogInterface;

import com.solvador.permission.PluginPermission;

final class RequestPermissionClickListener implements DialogInterface.OnClickListener {
    private RequestPermissionTask task;

    RequestPermissionClickListener(RequestPermissionTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        task.delegator.requestUserPermission(PluginPermission.STORAGE);
    }
}
