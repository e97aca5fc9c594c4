/*
 * Focus listener for the room input. When the input gains focus, it calls
 * RoomActivity.isRoomEditable, hides the notice view and, unless barState is HIDE, calls
 * animateCaroteneBar with null. Losing focus does nothing.
 */
package app.room.handlers;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomFocusListener implements View.OnFocusChangeListener {

    public final RoomActivity activity;

    public RoomFocusListener(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            RoomActivity.isRoomEditable(activity);

            // notice 非表示
            activity.hideNoticeView();

            // カロチンボタンが表示されていたら非表示にする
            if (activity.barState != RoomActivity.CaroteneBarState.HIDE) {
                activity.animateCaroteneBar(null);
            }
        }
    }
}
