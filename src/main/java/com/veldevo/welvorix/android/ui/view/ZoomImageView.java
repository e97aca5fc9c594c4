/*
 * Draws the image through three matrices: baseMatrix fits and centres the drawable, zoomMatrix
 * collects pinch and drag on top of that, and drawMatrix is their product as drawn. Touch events
 * go to the scale detector first and reach the gesture detector only while no pinch is in
 * progress, so a pinch does not also pan. Every change goes through applyMatrix, which also moves
 * the image back so that no gap opens at an edge. A new drawable or a new view size drops the zoom
 * and fits the image again.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view for a posted image: the image starts fitted and centred, two fingers zoom it up to
 * the maximum scale, one finger moves it, and a single tap is reported to the listener.
 */
public class ZoomImageView extends ImageView {
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public final Matrix baseMatrix = new Matrix();
    /**
     * Holds view coordinates and is applied after baseMatrix. It also takes the edge correction,
     * so that correction carries into the next gesture.
     */
    public final Matrix zoomMatrix = new Matrix();
    public final Matrix drawMatrix = new Matrix();
    /** Zoom on top of the fitted size; 1 is the fitted image. */
    public float scale = 1.0f;
    /**
     * The upper bound for scale. The lower bound is fixed at 1, so the image never shrinks below
     * its fitted size.
     */
    public float maxScale = 3.0f;
    public OnViewTapListener tapListener;

    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous event, so the running product
                // is clamped and next / scale is what gets applied. With scale 2.8, a factor of
                // 1.2 and maxScale 3, next is 3.0 and the applied factor is about 1.07.
                float next = Math.max(1.0f, Math.min(maxScale, scale * detector.getScaleFactor()));
                float factor = next / scale;
                scale = next;
                // Scaling about the focal point keeps the spot between the fingers under them.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances run from the new point back to the old one, so they are negated to
                // move the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onViewTap(ZoomImageView.this, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an image before this view's fields exist.
        if (baseMatrix != null) {
            resetZoom();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // The fit depends on the view size, so every resize fits the image again and loses the
        // zoom.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event so it can track each pointer. Returning true claims
        // the whole gesture for this view.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** Fits the image into the view, centred, and drops any zoom. */
    public final void resetZoom() {
        Drawable drawable = getDrawable();
        scale = 1.0f;
        zoomMatrix.reset();
        baseMatrix.reset();
        // Without a drawable, before layout, or for a drawable with no intrinsic size such as a
        // plain colour, baseMatrix stays at identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed image over the view (or centred when smaller) and shows it. */
    public final void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The drawable's bounds, mapped through drawMatrix, give where the image lands in the
            // view.
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            // A view 1000 wide with the image drawn 800 wide from left 50 gives dx = (1000 - 800)
            // / 2 - 50 = 50, which centres it. Drawn 2000 wide from left 100, dx is -100, so the
            // left edges meet.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The correction goes into both matrices: into drawMatrix to show it now, and into
            // zoomMatrix so the next gesture starts from the corrected place.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }
}
