/*
 * A TextView that scrolls its single line by moving its own scroll position with a Runnable that
 * posts itself again, not through the platform marquee. startMarquee resets to the first character
 * and schedules the first step. The static running flag stops every instance at its next step,
 * window focus starts it again and detaching removes pending steps.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line text that scrolls sideways when it is wider than the view, e.g. a room's keyword
 * tags in a list row.
 */
public class MarqueeView extends TextView {
    /**
     * Shared by every marquee: screens clear it while paused, so rows stop scrolling, and set it
     * again on resume.
     */
    public static boolean running = true;

    /** Pause at the start of each pass, in milliseconds. */
    public static final int START_DELAY = 1500;
    /** Time between two scroll steps, in milliseconds. */
    public static final int FRAME_DELAY = 30;
    /** Pixels moved per step. */
    public static final int STEP = 2;

    /**
     * The current horizontal scroll in pixels; it is negative while the text comes back in from
     * the right edge.
     */
    public int offset = 0;

    /**
     * One Runnable instance per view, so removeCallbacks cancels exactly the pending step.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    /**
     * Starts a new pass from the first character, after the text was set.
     */
    public void startMarquee() {
        removeCallbacks(tick);
        offset = 0;
        scrollTo(0, 0);
        postDelayed(tick, START_DELAY);
    }

    public final void step() {
        int visible = getWidth() - getPaddingLeft() - getPaddingRight();
        if (visible <= 0) {
            // Not laid out yet: try again once the row has its size.
            postDelayed(tick, START_DELAY);
            return;
        }
        int textWidth = (int) getPaint().measureText(getText().toString());
        // Text that fits stays still, and a stopped marquee waits for the next start.
        if (textWidth <= visible || !running) {
            return;
        }
        offset += STEP;
        if (offset > textWidth) {
            // The text has left on the left side; it comes back in from the right edge.
            offset = -visible;
        }
        scrollTo(offset, 0);
        // With a visible width of 200 and a text width of 500, offset runs 2, 4 … 502, then jumps
        // to -200 and reaches 0 after another 100 steps. Only at 0 does the longer start delay
        // apply again.
        postDelayed(tick, offset == 0 ? START_DELAY : FRAME_DELAY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // A screen coming back to the front moves on from where its rows stopped.
        if (hasWindowFocus && running) {
            removeCallbacks(tick);
            postDelayed(tick, FRAME_DELAY);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
