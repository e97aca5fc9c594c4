/*
 * Touch listener for the pumpkin button, with two modes chosen by whether the normalized input
 * text is empty. With text, a press starts the pulse animation, and a release sets the activity's
 * textSize from how far animator2 has run. Without text, a release cancels the cast request unless
 * heroCasting is set, and then calls roomLogic.onCastButtonReleased. Both modes stop the pulse on
 * release or cancel. They return false so the click and long-click listeners still get the event.
 */
package app.room.handlers;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import app.storage.Log;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class PumpkinButtonTouchListener implements View.OnTouchListener {

    private static final String TAG = "RoomActivity";

    public final RoomActivity activity;

    public PumpkinButtonTouchListener(final RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        String iscast = TextUtils2.normalizeText(activity.inputText.getText().toString());
        if (iscast.length() > 0) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (Log.isEnabled()) {
                    Log.warn(TAG, "actionForSendText pumpkinButton onTouch down");
                }
                activity.startPulseAnimation();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (Log.isEnabled()) {
                    Log.warn(TAG, "actionForSendText pumpkinButton onTouch up");
                }
                // The text size follows how far the press animation has run
                ValueAnimator textSizeAnimator = activity.animator2;
                // A release when animator2 is missing or no longer running gives the DEFAULT size.
                if (textSizeAnimator != null && textSizeAnimator.isRunning()) {
                    // A visible firstPulseView gives XXLARGE whatever animator2's progress is.
                    if (activity.firstPulseView.getVisibility() == View.VISIBLE) {
                        activity.textSize = RoomLogic.TEXT_SIZE.XXLARGE;
                    } else {
                        float floatValue = (float) activity.animator2.getAnimatedValue();
                        if (Log.isEnabled()) {
                            Log.warn(TAG, "pumpkinButton onTouch ACTION_UP animatedValue:" + floatValue);
                        }
                        // The animated value is split into thirds: 0.2 gives LARGE, 0.5 gives
                        // XLARGE and 0.7 gives XXLARGE.
                        if (floatValue < 0.33F) {
                            activity.textSize = RoomLogic.TEXT_SIZE.LARGE;
                        } else if (floatValue < 0.66F) {
                            activity.textSize = RoomLogic.TEXT_SIZE.XLARGE;
                        } else {
                            activity.textSize = RoomLogic.TEXT_SIZE.XXLARGE;
                        }
                    }
                } else {
                    activity.textSize = RoomLogic.TEXT_SIZE.DEFAULT;
                }
                // textSize is set from animator2 before stopPulseAnimation is called.
                activity.stopPulseAnimation();
            }
        } else {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (Log.isEnabled()) {
                    Log.warn(TAG, "actionForCast pumpkinButton onTouch down");
                }
                activity.startPulseAnimation();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (Log.isEnabled()) {
                    Log.warn(TAG, "actionForCast pumpkinButton onTouch up");
                }
                RoomLogic roomLogic = activity.roomLogic;
                // A cast already running as heroCasting is kept; otherwise the pending cast
                // request is cancelled on release.
                if (!roomLogic.heroCasting) {
                    roomLogic.cancelCastRequest();
                }
                activity.roomLogic.onCastButtonReleased();
                activity.stopPulseAnimation();
            }
        }
        return false;
    }
}
