/*
 * Text watcher for the room input that calls the activity's showStampShop after every change to
 * the watched text, whatever the change was.
 */
package app.room.handlers;

import android.text.Editable;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomTextWatcher extends SimpleTextWatcher {

    public final RoomActivity activity;

    public RoomTextWatcher(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        final String text = s.toString();
        final int length = text.length();
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.showStampShop();
    }
}
