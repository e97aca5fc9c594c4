/*
 * Copies the room title, gist and last cast time from the room logic into the toolbar and the
 * tvFrame view, so it must run on the UI thread.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

public class RefreshRoomInfoTask implements Runnable {
    public final RoomActivity roomActivity;

    public RefreshRoomInfoTask(RoomActivity roomActivity) {
        this.roomActivity = roomActivity;
    }

    @Override
    public void run() {
        // 要素を更新
        roomActivity.toolbar.setTitle(roomActivity.roomLogic.getRoomTitle());
        roomActivity.tvFrame.setName(roomActivity.roomLogic.getRoomTitle());
        // Without room data, the gist is blanked and the previous cast time is set to 0, so no
        // stale values remain.
        roomActivity.tvFrame.setGist(roomActivity.roomLogic.roomData == null ? "" : roomActivity.roomLogic.roomData.getGist());
        roomActivity.tvFrame.setPreviousCast(roomActivity.roomLogic.roomData == null ? 0L : roomActivity.roomLogic.roomData.getCastAt());
    }
}
