/*
 * Holds the room's video windows in an area as wide as the screen with a 16:9 height, and on every
 * window change repositions that window's guest view and refreshes the video view. All view work
 * is posted to the given handler, so onWindowCreated may be called from any thread.
 */
package app.session.video;

import android.graphics.Point;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.stream.window.VideoWindowManager;

import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.core.av.video.VideoWindow;
import com.veldevo.welvorix.core.logic.RoomLogic;

/**
 * The room screen's video windows: a 16:9 area as wide as the screen. Window changes are laid out
 * on the UI handler; a window's centre is (width, height) and its diameter the area width times
 * its ratio.
 */
public class VideoLayoutUpdater extends VideoWindowManager {

    public final Handler handler;

    /**
     * The placeholder views shown over the windows of guests whose video is loading, by user id.
     */
    public final LongSparseArray<RelativeLayout> guestViews;

    public AndroidVpxVideoView videoView = null;

    public VideoLayoutUpdater(Handler handler, RoomLogic logic, Point size, LongSparseArray<RelativeLayout> guestViews) {
        // The height uses integer arithmetic: a 1080-pixel-wide screen gives an area of 1080 by
        // 607.
        super(logic, size.x, size.x * 9 / 16);
        this.handler = handler;
        this.guestViews = guestViews;
    }

    /**
     * The window was added, moved or resized: its guest view follows it and the video is redrawn.
     */
    @Override
    public void onWindowCreated(final VideoWindow window) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The guest view is looked up by the window's timestamp; a window without one is
                // only redrawn.
                RelativeLayout guestView = guestViews.get(window.timestamp);
                if (guestView != null) {
                    // The diameter is the area width times the ratio, at least 1 pixel; with width
                    // 1080 and ratio 0.25 it is 270, and the view's corner lands 135 pixels left
                    // of and above the centre.
                    int diameter = Math.max(1, (int) (width * window.ratio));
                    ViewGroup.LayoutParams params = guestView.getLayoutParams();
                    // Without layout params the view is moved but keeps its size.
                    if (params != null) {
                        params.width = diameter;
                        params.height = diameter;
                        guestView.setLayoutParams(params);
                    }
                    guestView.setX(window.width - diameter / 2f);
                    guestView.setY(window.height - diameter / 2f);
                }
                if (videoView != null) {
                    videoView.onRefresh();
                }
            }
        });
    }
}
