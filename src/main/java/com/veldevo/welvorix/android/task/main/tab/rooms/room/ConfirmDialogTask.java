/*
 * Shows a two-button confirmation dialog with the given message resource. The positive button
 * sends the request through DemotionClickListener, while the negative button and cancelling only
 * dismiss the dialog.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import app.chat.callback.ChatItemListener;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class ConfirmDialogTask implements Runnable {
    public final RoomActivity activity;
    public final ChatItemListener itemListener;
    public final int messageId;

    public ConfirmDialogTask(RoomActivity activity, int messageId, ChatItemListener itemListener) {
        this.activity = activity;
        this.messageId = messageId;
        this.itemListener = itemListener;
    }

    @Override
    public void run() {
        // Any dialog already shown is closed first, and the new one is stored in currentDialog so
        // the listeners can dismiss it.
        this.activity.dismissCurrentDialog();
        this.activity.currentDialog = CommonVariable.getInstance().showTwoButtonDialogWithCancel(this.activity, R.string.room_menu_confirm_dialog_title, this.messageId, new DemotionClickListener(this), new ConfirmNegativeClickListener(this), new ConfirmCancelListener(this));
        this.activity.currentDialog.show();
    }
}
