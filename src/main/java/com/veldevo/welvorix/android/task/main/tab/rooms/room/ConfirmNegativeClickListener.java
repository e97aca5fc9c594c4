/*
 * Handles the negative button of the confirm dialog by dismissing the activity's current dialog,
 * so the request in DemotionClickListener is not sent.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.view.View;


public class ConfirmNegativeClickListener implements View.OnClickListener {
    public final ConfirmDialogTask task;

    public ConfirmNegativeClickListener(ConfirmDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        if (this.task.itemListener == null) {
            throw null;
        }
        this.task.activity.dismissCurrentDialog();
    }
}
