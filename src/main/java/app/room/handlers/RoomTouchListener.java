/*
 * Touch listener that, on the first ACTION_DOWN, finds the root view and adds the activity's
 * keyboardLayoutListener to its global layout listeners. It then sets listening so later touches
 * do not add the listener again. It returns false so touches still reach the view.
 */
package app.room.handlers;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class RoomTouchListener implements View.OnTouchListener {

    public final RoomActivity activity;

    public RoomTouchListener(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!activity.listening) {
                // Start listening to soft keyboard visible or hidden
                activity.contentView = (ViewGroup) activity.findViewById(R.id.root);
                activity.contentView.getViewTreeObserver().addOnGlobalLayoutListener(activity.keyboardLayoutListener);
                activity.listening = true;
            }
        }
        return false;
    }
}
