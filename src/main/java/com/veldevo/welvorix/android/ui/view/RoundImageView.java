/*
 * Shows its image clipped to the shape of a mask drawable picked by an integer mode. The mode
 * comes from the first RoundView styleable attribute or from setMaskMode. onSizeChanged stores the
 * bounds that onDraw depends on. onDraw paints the mask into an offscreen layer and the image into
 * a second layer blended with SRC_IN, so the image survives only where the mask has coverage.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.veldevo.welvorix.android.R;

public class RoundImageView extends AppCompatImageView {
    public RectF  boundsF;
    public Rect   bounds;
    public Paint  maskPaint, layerPaint;
    public int    mode = 0;
    public Drawable maskDrawable;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        layerPaint = new Paint();

        if (attrs == null) {
            mode = 0;
        }
        else {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundView);
            mode = typedArray.getInt(0, 0);
            typedArray.recycle();
        }

        // Mode 0 picks post_img_mask, 1 picks article_img_mask, and any other value picks
        // post_trasfer_img_mask. With no attributes the mode is 0.
        maskDrawable=getContext().getDrawable((mode==0)?R.drawable.post_img_mask: ((mode==1)?R.drawable.article_img_mask:R.drawable.post_trasfer_img_mask));
    }

    /**
     * Returns true only when the mode differs and the drawable was swapped. It calls no
     * invalidate, so the new mask appears on the next draw the caller triggers.
     */
    public boolean setMaskMode(int mode) {
        if(this.mode != mode) {
            maskDrawable=getContext().getDrawable((mode==0)?R.drawable.post_img_mask: ((mode==1)?R.drawable.article_img_mask:R.drawable.post_trasfer_img_mask));
            this.mode=mode;
            return true;
        }
        return false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        bounds = new Rect(0, 0, w, h);
        boundsF = new RectF(bounds);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int count = canvas.saveLayer(boundsF, layerPaint);

        try{
            maskDrawable.setBounds(bounds);
        }catch (Exception e){
            e.printStackTrace();
        }
        maskDrawable.draw(canvas);
        // Restoring this inner layer blends what super.onDraw paints onto the mask using SRC_IN.
        // restoreToCount then pops both layers, inner first, and the clipped image lands on the
        // canvas.
        canvas.saveLayer(boundsF, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
