/*
 * Builds alert dialogs on the delegator's activity and always shows them on its UI thread through
 * show. show first dismisses the dialog this manager last showed, so at most one of its dialogs is
 * up at a time. Neither dialog can be cancelled, so the only way out is a button, and every button
 * ends the update flow through the callback.
 */
package com.solvador.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;

import org.json.JSONArray;

/**
 * The dialogs of the resource update on the screen of a delegator. showDialog tells of a failure
 * (its one caller passes 4: not enough space); showConfirm asks whether to apply the patches
 * offered.
 */
public final class DialogManager {
    private final MxpBaseDelegator delegator;
    /**
     * The dialog on screen, or null; set and cleared inside show's UI-thread task and by release.
     */
    private AlertDialog dialog;

    public DialogManager(MxpBaseDelegator delegator) {
        this.delegator = delegator;
    }

    /** Tells of a failure; its button ends the update with the failure (or opens the main page). */
    public void showDialog(final int what, JSONArray info, int updateVer, final ResourceUpdateIF callback) {
        // The message is the no-space text whatever what holds; what only travels on to the
        // callback.
        show(new AlertDialog.Builder(delegator.getMxpActivity())
                .setMessage(MessageResources.getInstance().getString("mxp_resourceupdate_error_nospace"))
                .setCancelable(false)
                .setPositiveButton(MessageResources.getInstance().getString("mxp_errorpage_alertBtn_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (callback != null) {
                            callback.sendFailCallback(what);
                        } else {
                            // With no callback, the flow goes straight to the delegator's main
                            // page.
                            ResourceUpdateUtil.proceedToMainPage();
                        }
                    }
                }));
    }

    /** Asks whether to apply the patches: yes ends with code 0, no with the given code. */
    public void showConfirm(JSONArray info, final int code, int updateVer, final ResourceUpdateIF callback) {
        // The confirm message's format placeholders take updateVer.
        show(new AlertDialog.Builder(delegator.getMxpActivity())
                .setMessage(MessageResources.getInstance().getFormattedString("mxp_resourceupdate_msg_confirm", updateVer))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // callback is used here without a null check, so callers must pass one.
                        callback.sendSuccessCallback(0);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.sendFailCallback(code);
                    }
                }));
    }

    private void show(final AlertDialog.Builder builder) {
        delegator.getMxpActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses the previous dialog first so it isn't left on screen with no reference
                // to it.
                release();
                dialog = builder.show();
            }
        });
    }

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
