/*
 * Click listener that only sets the activity's dialog field to null, without dismissing or
 * otherwise touching the dialog itself.
 */
package app.room.searchRoom.listeners;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;

/**
 * ダイアログの参照をクリアするだけのリスナー
 */
public class ResetDialogClickListener implements View.OnClickListener {
    public final SearchPublicRoomActivity activity;
    public ResetDialogClickListener(SearchPublicRoomActivity activity) {
        this.activity = activity;
    }

    /**
     * リスナー本体
     */
    @Override
    public void onClick(View v) {
        activity.dialog = null;
    }
}
