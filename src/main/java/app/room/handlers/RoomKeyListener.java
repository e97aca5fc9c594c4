/*
 * Key listener that treats an Enter key-down carrying FLAG_EDITOR_ACTION as a request to refresh
 * the room window's layout. It consumes that key even when no window is set. All other keys return
 * false and pass through.
 */
package app.room.handlers;

import android.view.KeyEvent;
import android.view.View;

import app.callback.RoomListener;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomKeyListener implements View.OnKeyListener {

    public final RoomActivity activity;

    public RoomKeyListener(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            // The flag marks Enter events that the keyboard sends as an editor action, so plain
            // Enter presses are not consumed.
            if ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0) {
                RoomListener window = activity.roomLogic.roomWindow;
                if (window != null) {
                    window.refreshLayout();
                }
                return true;
            }
        }
        return false;
    }
}
