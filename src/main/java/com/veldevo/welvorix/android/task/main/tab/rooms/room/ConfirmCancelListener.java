/*
 * Handles cancelling of the confirm dialog by dismissing the activity's current dialog, with no
 * request sent.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.content.DialogInterface;


public class ConfirmCancelListener implements DialogInterface.OnCancelListener {
    public final ConfirmDialogTask task;

    public ConfirmCancelListener(ConfirmDialogTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.task.itemListener == null) {
            throw null;
        }
        this.task.activity.dismissCurrentDialog();
    }
}
