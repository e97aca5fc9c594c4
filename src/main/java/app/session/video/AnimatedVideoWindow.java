/*
 * Animates a video window's ratio on a Handler: animateTo posts a SizeAnimation whose run() moves
 * ratio linearly from start to end value, asks the view to lay the window out again, and reposts
 * itself every 16 ms until the duration has passed. The animation field, guarded by this object's
 * lock, holds the pending one so animateTo and refresh can cancel it, and finish clears it on
 * completion. A finished animation can also remove a second window from the view's window map.
 */
package app.session.video;

import android.os.Handler;

import app.stream.window.VideoWindowHolder;
import app.stream.window.WindowMarker;

import com.veldevo.welvorix.core.av.video.VideoWindow;

/**
 * A video window whose size changes are animated on the UI handler in 16 ms steps.
 */
public class AnimatedVideoWindow extends VideoWindow {

    public final Handler handler;
    public SizeAnimation animation = null;

    /**
     * A remote window centred at (x, y).
     */
    public AnimatedVideoWindow(VideoLayoutUpdater updater, int x, int y, VideoSize size, Handler handler) {
        super(updater, x, y, size);
        this.handler = handler;
    }

    /**
     * The local window, over the whole area.
     */
    public AnimatedVideoWindow(VideoLayoutUpdater updater, Handler handler) {
        super(updater);
        this.handler = handler;
        // The ratio starts at the inherited size's value, so the window has that size before any
        // animation runs.
        this.ratio = size.getFloatValue();
    }

    /**
     * Animates the ratio from `from` to `to`. A running animation is replaced only when overwrite
     * is set. A VideoWindowHolder marker names a window that is dropped from its manager when the
     * animation ends.
     */
    @Override
    public synchronized void animateTo(VideoSize from, VideoSize to, long duration, long delay, WindowMarker marker,
                                       boolean overwrite) {
        if (animation != null) {
            // Without overwrite, a call made while an animation is pending or running is dropped,
            // target size included.
            if (!overwrite) {
                return;
            }
            handler.removeCallbacks(animation);
        }
        // size takes the target at once, while ratio only reaches it on the last step.
        size = to;
        animation = new SizeAnimation(from.getFloatValue(), to.getFloatValue(), duration, marker);
        // The delay only postpones the first step; the duration counts from that step, since
        // startedAt is set there.
        handler.postDelayed(animation, delay);
    }

    /**
     * Stops any animation and drops the frame shown, then has the area redrawn.
     */
    @Override
    public synchronized void refresh() {
        if (animation != null) {
            handler.removeCallbacks(animation);
            animation = null;
        }
        // With renderer null, drawFrame skips this window until a new frame is set.
        renderer = null;
        view.onWindowCreated(this);
    }

    public synchronized void finish(SizeAnimation finished) {
        // Compares identity so a replaced animation that still ends cannot clear the one that
        // replaced it.
        if (animation == finished) {
            animation = null;
        }
    }

    public class SizeAnimation implements Runnable {
        public final float from;
        public final float to;
        public final long duration;
        public final WindowMarker marker;
        public long startedAt = -1;

        public SizeAnimation(float from, float to, long duration, WindowMarker marker) {
            this.from = from;
            this.to = to;
            this.duration = duration;
            this.marker = marker;
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (startedAt < 0) {
                startedAt = now;
            }
            // t is the elapsed fraction, capped at 1; a duration of zero or less jumps straight to
            // the end. From 0.2 to 0.4 over 200 ms, after 100 ms t is 0.5 and ratio 0.3.
            float t = duration <= 0 ? 1f : Math.min(1f, (now - startedAt) / (float) duration);
            ratio = from + (to - from) * t;
            lastChangeAt = now;
            view.onWindowCreated(AnimatedVideoWindow.this);
            if (t < 1f) {
                handler.postDelayed(this, 16);
                return;
            }
            finish(this);
            // Only after the last step has been drawn is the marker's window taken out of the
            // view's windows under its timestamp key.
            if (marker instanceof VideoWindowHolder) {
                VideoWindow done = ((VideoWindowHolder) marker).window;
                view.windows.remove(done.timestamp, done);
            }
        }
    }
}
