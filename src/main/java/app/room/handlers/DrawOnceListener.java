/*
 * Draw listener that, on its first onDraw only, moves the activity's viewPager to the given index
 * without animation. It then posts its own removal from the tabLayout's view tree observer.
 */
package app.room.handlers;

import android.view.ViewTreeObserver;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

public class DrawOnceListener implements ViewTreeObserver.OnDrawListener {

    public final RoomActivity activity;
    public final int index;
    public boolean drawn;
    public final ViewTreeObserver.OnDrawListener selfListener;

    public DrawOnceListener(final RoomActivity activity, final int index) {
        this.activity = activity;
        this.index = index;
        this.selfListener = this;
        this.drawn = false;
    }

    @Override
    public void onDraw() {
        // The flag blocks repeat page changes between this draw and the posted removal. The
        // removal is posted because a draw listener cannot be removed from inside onDraw.
        if (drawn) {
            return;
        }
        drawn = true;
        activity.viewPager.setCurrentItem(index, false);
        activity.tabLayout.post(new Runnable() {
            @Override()
            public void run() {
                activity.tabLayout.getViewTreeObserver().removeOnDrawListener(selfListener);
            }
        });
    }
}
