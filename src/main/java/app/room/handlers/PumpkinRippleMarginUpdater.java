/*
 * Runnable that gives firstPulseView and emptyView the same bottom margin. The margin is the
 * activity's overlay height plus a fixed offset of -91 dp. It changes nothing unless
 * firstPulseView, emptyView and chatList are all non-null.
 */
package app.room.handlers;

import android.view.ViewGroup;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

/**
 * Sets the bottom margin of the pulse view and the empty view.
 */
public class PumpkinRippleMarginUpdater implements Runnable {

    private static final String TAG = "RoomActivity";

    @Override
    public void run() {
        if (activity.firstPulseView != null) {
            if (activity.emptyView != null) {
                if (activity.chatList != null) {
                    float density = activity.getResources().getDisplayMetrics().density;
                    // The dp offset is converted to pixels: at density 2.0 it is -182 px, so a 300
                    // px overlay gives a 118 px bottom margin.
                    int offsetPx = (int) (density * -91.0F);
                    int paddingBottom = RoomActivity.getOverlayHeight(activity) + offsetPx;
                    // Both views' layout params must be MarginLayoutParams, or the casts below
                    // throw ClassCastException.
                    ViewGroup.LayoutParams paramsPulse = activity.firstPulseView.getLayoutParams();
                    if (Log.isEnabled()) {
                        Log.log(TAG, "setPumpkinRippleMargin: paddingBottom:" + paddingBottom);
                    }
                    ((ViewGroup.MarginLayoutParams) paramsPulse).bottomMargin = paddingBottom;
                    // Setting the params back makes the view lay itself out again with the new
                    // margin.
                    activity.firstPulseView.setLayoutParams(paramsPulse);

                    ViewGroup.LayoutParams params = activity.emptyView.getLayoutParams();
                    params = activity.emptyView.getLayoutParams();
                    ((ViewGroup.MarginLayoutParams) params).bottomMargin = paddingBottom;
                    activity.emptyView.setLayoutParams(params);
                }
            }
        }
    }

    public final RoomActivity activity;

    public PumpkinRippleMarginUpdater(RoomActivity activity) {
        this.activity = activity;
    }
}
