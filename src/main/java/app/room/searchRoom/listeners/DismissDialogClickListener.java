/*
 * Click listener that dismisses the activity's current dialog and then clears the activity's
 * dialog field.
 */
package app.room.searchRoom.listeners;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;

/**
 * ダイアログを閉じるだけのリスナー
 */
public class DismissDialogClickListener implements View.OnClickListener {
    public final SearchPublicRoomActivity activity;

    public DismissDialogClickListener(SearchPublicRoomActivity activity) {
        this.activity = activity;
    }

    /**
     * リスナー本体
     */
    @Override
    public void onClick(View v) {
        // Requires activity.dialog to be non-null when clicked, since it is dismissed before the
        // field is reset.
        activity.dialog.dismiss();
        activity.dialog = null;
    }
}
