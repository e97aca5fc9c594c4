/*
 * Handles a click in the room dialog by marking the current room's client type as BEAST in the
 * shared list state, saving the room's invited flag as true in the local database, and then
 * refreshing the user list.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.view.View;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.core.logic.SettingRoomLogic;

public class BeastRoomClickListener implements View.OnClickListener {
    public final DeleteRoomDialogTask task;

    public BeastRoomClickListener(DeleteRoomDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        // Clears the activity's stored dialog so later dialog handling does not act on this one.
        this.task.roomActivity.currentDialog = null;
        this.task.roomActivity.mainTabLogic.listState.setClientType(this.task.roomActivity.roomLogic.getRoomId(), SettingRoomLogic.CLIENT_TYPE.BEAST);
        SqliteWrapper.getInstance().setRoomPositionInvited(this.task.roomActivity.getApplicationContext(), this.task.roomActivity.roomLogic.getRoomId(), true);
        this.task.roomActivity.refreshUserList();
    }
}
