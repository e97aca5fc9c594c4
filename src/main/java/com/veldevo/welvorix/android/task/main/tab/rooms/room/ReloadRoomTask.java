/*
 * Wraps RoomActivity.refreshRoomUi for the given activity, so the refresh can be passed wherever a
 * Runnable is accepted.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

public class ReloadRoomTask implements Runnable {
    public final RoomActivity roomActivity;

    public ReloadRoomTask(RoomActivity roomActivity) {
        this.roomActivity = roomActivity;
    }

    @Override
    public void run() {
        RoomActivity.refreshRoomUi(roomActivity);
    }
}
