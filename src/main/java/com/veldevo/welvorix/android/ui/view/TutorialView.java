/*
 * Dims the whole view with 60% black except for a circular hole placed by the current tutorial
 * scene. onSizeChanged caches the view size, and setScene stores the scene. Both rebuild the path
 * through updateHolePath, and setScene then invalidates. onDraw fills the result, so scenes
 * without a hole position dim the entire view.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import app.storage.Log;

import com.veldevo.welvorix.core.logic.TutorialLogic;

public class TutorialView extends LinearLayout {

    public int viewWidth = 0;
    public int  viewHeight = 0;
    public  Paint  dimPaint = new Paint();
    public Path holePath;

    public TutorialLogic.TUTORIAL_SCENE scene = TutorialLogic.TUTORIAL_SCENE.END;


    public TutorialView(Context context) {
        super(context);
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only logs. super.onLayout is not called, so no child view is positioned here.
        if (Log.isEnabled()) {
            Log.warn("TutorialView", String.format("onLayout: changed:%b l:%d t:%d r:%d b:%d", changed, l, t, r, b));
        }

    }
    @Override
    public void onSizeChanged(int w,int h,int oldw,int oldh) {
        if (Log.isEnabled()) {
            Log.warn("TutorialView", String.format("onSizeChanged: w:%d h:%d oldw:%d oldh:%d", w, h, oldw, oldh));
        }
        this.viewWidth = w;
        this.viewHeight = h;
        updateHolePath();
    }
    // scenes are matched by their ordinal
    private float getHoleRadius()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The radius is 18dp unless the ordinal is 10 or 11, which use 72dp, multiplied by
        // density: at density 3 that gives 54 px or 216 px.
        float radius = 18.0f;
        switch(scene.ordinal())
        {
            case 10:
            case 11:
                radius = 72.0f;
                break;
        }
        return radius * dm.density;
    }

    public final void updateHolePath()
    {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        dimPaint.setColor(Color.argb(153, 0, 0, 0));
        dimPaint.setAntiAlias(true);

        holePath = new Path();
        // The full-view rectangle runs clockwise and the hole counter-clockwise. Under the path's
        // default winding fill the circle therefore stays undimmed while everything around it is
        // filled.
        holePath.addRect(0, 0, viewWidth, viewHeight, Path.Direction.CW);

        float radius = getHoleRadius();

        float holePt[] = new float[2];

        holePt[0]=0; holePt[1]=0;
        // These are offsets scaled by the radius; at radius 36 px, x is 25.2, y is 6.12 and w is
        // 83.88.
        float x = radius * 0.7f;
        float y = (float)(radius * 0.17);
        float w = (float)(radius * 2.33);
        switch(scene.ordinal())
        {
            case 5: {
                // Ordinals 5 and 6 put the centre one radius plus x + w in from the right and y +
                // radius down: with radius 36 on a 1080 px width that is (934.92, 42.12).
                holePt[0] = viewWidth - radius - (x + w);
                holePt[1] = y + radius;
            }
            break;
            case 6:{
                holePt[0] = viewWidth - radius - (x + w);
                holePt[1] = y + radius;
            }
            break;
            case 7:
            {
                // Ordinal 7 omits w, moving the hole right to x = 1080 - 36 - 25.2 = 1018.8 for
                // the same sizes.
                holePt[0] = viewWidth - radius - x;
                holePt[1] = y + radius;
            }
            break;
            case 10:
            case 11:
            {
                // The hole is anchored near the bottom-right corner, 28dp in and 24dp up; at
                // density 2 on 1080 by 1920 its centre is (1024, 1872) with a 144 px radius.
                float   x2 = viewWidth - (28.0f * dm.density);
                holePt[0] = x2;
                holePt[1] = viewHeight - (24.0f * dm.density);

            }
            break;
        }

        // Unpositioned scenes keep the centre at 0, and a zero cached size pushes it below 0.
        // Either way only the full dim rectangle remains.
        if(holePt[0]>0&&holePt[1]>0)
        {
            RectF oval = new RectF(holePt[0]-radius, holePt[1]-radius, holePt[0]+radius, holePt[1]+radius);
            // A corner radius of r on a 2r square turns the rounded rectangle into a circle.
            holePath.addRoundRect(oval, radius, radius, Path.Direction.CCW);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //背景Path
        canvas.drawPath(holePath, dimPaint);

    }

    public void setScene(TutorialLogic.TUTORIAL_SCENE s)
    {
        scene = s;

        updateHolePath();
        // updateHolePath swaps in a new Path object, so the view must be invalidated for onDraw to
        // paint it.
        invalidate();
    }
}
