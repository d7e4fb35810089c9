/*
 * Shows the explanation dialog that runMainPage posts before asking for storage permission, with
 * text taken from MxpBaseProperties. Because the dialog is non-cancelable, its single button,
 * which leads to requestUserPermission, is the only way on.
 */
package com.solvador.command;

import android.app.AlertDialog;

final class RequestPermissionTask implements Runnable {
    final MxpBaseDelegator delegator;

    RequestPermissionTask(MxpBaseDelegator delegator) {
        this.delegator = delegator;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.delegator.mxp);
        builder.setMessage(MxpBaseProperties.requestPermissionMessageDescription);
        builder.setTitle(MxpBaseProperties.requestPermissionTitleDescription);
        builder.setCancelable(false);
        builder.setPositiveButton(MxpBaseProperties.requestPermissionButtonDescription, new RequestPermissionClickListener(this));
        builder.create();
        builder.show();
    }
}
