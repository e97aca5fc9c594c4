/*
 * Handles a long press on the pumpkin button, which pushes a cast state only when the input is
 * empty, no registration is needed, and the user may post.
 */
package app.room.handlers;

import android.view.View;
import android.widget.Toast;

import app.storage.Log;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class PumpkinButtonLongClickListener implements View.OnLongClickListener {

    private static final String TAG = "RoomActivity";

    public final RoomActivity activity;

    public PumpkinButtonLongClickListener(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the normal click still runs on
        // release.
        if (activity.roomLogic.handleNeedsRegistration()) {
            return false;
        }
        // Long click only acts while the input text is empty
        String iscast = TextUtils2.normalizeText(activity.inputText.getText().toString());
        // The text is normalized before the check, so input that normalizes to an empty string
        // counts as empty.
        if (iscast.length() > 0) {
            return false;
        }
        // A user who cannot post gets a toast, and returning true consumes the press so no click
        // follows.
        if (!activity.roomLogic.canPostMessage()) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.room_cast_denial_guest), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (Log.isEnabled()) {
            Log.warn(TAG, "pumpkinButton onTouch down");
        }
        // pushCastState(false) runs only when neither heroCasting nor videoCasting is set, so a
        // long press during a cast pushes nothing.
        if (!activity.roomLogic.heroCasting && !activity.roomLogic.videoCasting) activity.roomLogic.pushCastState(false);
        return true;
    }
}
