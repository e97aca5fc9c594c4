/*
 * Shows a confirmation dialog titled with the room's title and the delete message, and on confirm
 * shows a progress dialog and asks the room logic to delete the room. Any dialog already held in
 * currentDialog is dismissed first, so that field only ever refers to the newest dialog.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class DeleteRoomDialogTask implements Runnable {
    public final RoomActivity roomActivity;

    public DeleteRoomDialogTask(RoomActivity roomActivity) {
        this.roomActivity = roomActivity;
    }

    @Override
    public void run() {
        // Skipped once the activity is finishing, since the task may run after the screen has
        // begun to close.
        if (roomActivity.isFinishing()) {
            return;
        }

        if (roomActivity.currentDialog != null) {
            roomActivity.currentDialog.dismiss();
            roomActivity.currentDialog = null;
        }

        roomActivity.currentDialog = CommonVariable.getInstance().buildTitleStringDialog(
                roomActivity,
                roomActivity.roomLogic.getRoomTitle(),
                R.string.room_info_delete,
                new BeastRoomClickListener(),
                null,
                null
        );

        roomActivity.currentDialog.show();
    }

    private class BeastRoomClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            CommonVariable.getInstance().showProgressDialog(roomActivity);
            roomActivity.roomLogic.rmDeleteRoom();
        }
    }
}
