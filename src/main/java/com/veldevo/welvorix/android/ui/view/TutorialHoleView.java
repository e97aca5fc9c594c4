/*
 * Draws a single dimmed circle at a spot chosen by the current tutorial scene. onSizeChanged
 * caches the size, and setScene stores the scene. Both rebuild the path through updateHolePath,
 * and setScene also invalidates so that onDraw fills the new circle with 60% black. Scenes without
 * a position leave the path empty, so nothing is drawn for them.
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

public class TutorialHoleView extends LinearLayout {

    public int viewWidth = 0;
    public int  viewHeight = 0;
    public  Paint  dimPaint = new Paint();
    public Path holePath;

    public TutorialLogic.TUTORIAL_SCENE scene = TutorialLogic.TUTORIAL_SCENE.END;


    public TutorialHoleView(Context context) {
        super(context);
    }

    public TutorialHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialHoleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only logs. super.onLayout is not called, so no child is positioned here.
        if (Log.isEnabled()) {
            Log.warn("TutorialHoleView", String.format("onLayout: changed:%b l:%d t:%d r:%d b:%d", changed, l, t, r, b));
        }

    }
    @Override
    public void onSizeChanged(int w,int h,int oldw,int oldh) {
        if (Log.isEnabled()) {
            Log.warn("TutorialHoleView", String.format("onSizeChanged: w:%d h:%d oldw:%d oldh:%d", w, h, oldw, oldh));
        }
        this.viewWidth = w;
        this.viewHeight = h;
        updateHolePath();
    }
    // scenes are matched by their ordinal
    private float getHoleRadius()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The radius is 18dp by default and 72dp for ordinals 10 and 11, converted to pixels by
        // density: at density 2 that gives 36 px or 144 px.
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
        float radius = getHoleRadius();

        float holePt[] = new float[2];

        holePt[0]=0; holePt[1]=0;
        // These are offsets in multiples of the radius; at radius 36 px, x is 25.2, y is 6.12 and
        // w is 83.88.
        float x = radius * 0.7f;
        float y = (float)(radius * 0.17);
        float w = (float)(radius * 2.33);
        switch(scene.ordinal())
        {
            case 5: {
                // Ordinals 5 and 6 put the centre one radius plus x + w in from the right edge and
                // 42.12 px down at radius 36. On a 1080 px wide view that gives x = 1080 - 36 -
                // 109.08 = 934.92.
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
                // Ordinal 7 leaves out w, so the centre sits further right: 1080 - 36 - 25.2 =
                // 1018.8.
                holePt[0] = viewWidth - radius - x;
                holePt[1] = y + radius;
            }
            break;
            case 10:
            case 11:
            {
                // The centre is anchored 28dp from the right and 24dp from the bottom; at density
                // 2 on a 1080 by 1920 view that is (1024, 1872).
                float   x2 = viewWidth - (28.0f * dm.density);
                holePt[0] = x2;
                holePt[1] = viewHeight - (24.0f * dm.density);

            }
            break;
        }

        // Other scenes keep the centre at (0, 0). A width or height still 0 before the first size
        // change drives the centre negative. In both cases no circle is added until a later
        // rebuild.
        if(holePt[0]>0&&holePt[1]>0)
        {
            RectF oval = new RectF(holePt[0]-radius, holePt[1]-radius, holePt[0]+radius, holePt[1]+radius);
            // A corner radius equal to half of the 2r square makes this rounded rectangle a full
            // circle.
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
        // The path object is replaced, so invalidate is what makes onDraw show the new hole.
        invalidate();
    }
}
