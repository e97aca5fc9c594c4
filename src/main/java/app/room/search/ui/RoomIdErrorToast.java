/*
 * Runnable that, when run, shows a long toast saying the room ID entered for the search is
 * invalid.
 */
package app.room.search.ui;

import android.widget.Toast;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * ルームID検索の際に無効なIDを入力したことを示すToastを表示する
 */
public class RoomIdErrorToast implements Runnable {
    public final SearchRoomActivity activity;

    public RoomIdErrorToast(SearchRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Toast.makeText needs a thread with a Looper, so run() has to execute on such a thread,
        // normally the main thread.
        Toast.makeText(this.activity.getApplicationContext(), R.string.public_room_search_room_id_error, Toast.LENGTH_LONG).show();
    }
}
