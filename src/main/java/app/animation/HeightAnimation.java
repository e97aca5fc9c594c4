/*
 * An Animation that, on each frame, sets the view's layout height by linear interpolation between
 * two fixed heights and then requests a new layout.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from one value to another, e.g. a list row opening to show
 * its hidden content.
 */
public class HeightAnimation extends Animation {
    public final View view;
    public final int fromHeight;
    public final int toHeight;

    public HeightAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // The height is from + (to − from) × time, cut to an int: going from 0 to 200 at 0.5 gives
        // 100, and going from 200 to 0 at 0.33 gives 200 + (int)(−66) = 134.
        view.getLayoutParams().height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
