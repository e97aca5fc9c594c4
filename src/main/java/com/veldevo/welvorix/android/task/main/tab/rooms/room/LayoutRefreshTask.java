/*
 * Runs two steps on the room activity in a fixed order: the cast view's height is updated first,
 * then the post bar's visibility is set.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

/**
 * Lays the cast area and the post bar out again after the hero views were shown or hidden.
 */
public class LayoutRefreshTask implements Runnable {
    public final RoomActivity roomActivity;

    public LayoutRefreshTask(RoomActivity roomActivity) {
        this.roomActivity = roomActivity;
    }

    @Override
    public void run() {
        roomActivity.updateCastViewHeight();
        roomActivity.setPostBarVisibility();
    }
}
