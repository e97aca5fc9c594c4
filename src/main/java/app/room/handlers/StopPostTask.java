/*
 * Puts the room screen into the stopped-posting state. It shows the stop-post cover, reloads the
 * room state, empties the input field, hides the menu and notice views, and installs the stop-post
 * toolbar menu. It then hides the bar instantly, releases the audio stream, and reports posting as
 * off to the room logic. Since it touches views, it is queued through runOnUiThread.
 */
package app.room.handlers;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class StopPostTask implements Runnable {

    public final RoomActivity activity;

    public StopPostTask(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.stopPostCover).setVisibility(View.VISIBLE);
        RoomActivity.reloadRoomState(this.activity);
        EditText inputText = activity.inputText;
        if (inputText != null) {
            inputText.setText("");
        }
        activity.hideMenuView();
        activity.hideNoticeView();
        Toolbar toolbar = activity.toolbar;
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.menu_room_stop_post);
            activity.setSupportActionBar(activity.toolbar);
        }
        activity.invalidateOptionsMenu();
        RoomActivity.instantOutCaroteneBar(activity);
        activity.releaseAudioStream();
        activity.roomLogic.updatePostState(false, false, false);
    }
}
