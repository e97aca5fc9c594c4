/*
 * Custom view that dims an image except for a clear crop frame, rectangular or oval, which the
 * user can drag or resize by touch. initTrimArea must run before the first draw: it sets the frame
 * size and creates the mask bitmap that onDraw paints into. getTrimData then gives the frame's
 * left, top, width and height in view coordinates. After each move event the frame is kept inside
 * the view. In photo mode the frame spans the view width at a fixed 230 high, has no corner
 * handles and can only be moved.
 */
package app.trim.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class TrimCropView extends View {
    public float touchStartX = 0;
    public float touchStartY = 0;
    /**
     * Drawing happens only while this is 0; it starts at 0 and nothing in this class changes it.
     */
    public int faith;

    public int viewWidth = 0;
    public int viewHeight = 0;
    public int cropWidth = 0;
    public int cropHeight = 0;
    public int centerX = 0;
    public int centerY = 0;
    public int imageWidth = 0;

    /**
     * Shift from view coordinates to mask-bitmap coordinates: half the difference between image
     * and view size, negative when the image is smaller.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean drawOval = false;

    public Paint dimPaint;
    public Paint borderPaint;
    public Paint handlePaint;
    public Paint clearPaint;

    public Bitmap maskBitmap;
    public Canvas drawingCanvas;
    public boolean trimPhoto;

    /**
     * One of "NONE", "MOVE" or "SCALE": set on touch down and reset to "NONE" on touch up.
     */
    public String touchMode = "NONE";

    /**
     * Distance from the frame center to the finger at the previous event; each scale step divides
     * by it.
     */
    public float lastDistance = 0;

    public TrimCropView(Context context) {
        super(context);
        dimPaint = new Paint();
        dimPaint.setColor(0xcc000000);
        dimPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.LTGRAY);

        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.LTGRAY);

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        faith = 0;
        trimPhoto = false;
    }

    public void initTrimArea(int vWidth, int vHeight, int iWidth, int iHeight, int tWidth, int tHeight) {
        viewWidth = vWidth;
        viewHeight = vHeight;
        if (!trimPhoto) {
            // The limiting side is chosen so the frame keeps the tWidth:tHeight ratio with a 20px
            // margin on each side. Example: a 1080x1920 view and a 1:1 target give 1040 < 1880, so
            // the frame is 1040x1040.
            if ((viewWidth - 40) / (float) tWidth < (viewHeight - 40) / (float) tHeight) {
                cropWidth = viewWidth - 40;
                cropHeight = (int) (tHeight / (float) tWidth * cropWidth);
            } else {
                cropHeight = viewHeight - 40;
                cropWidth = (int) (tWidth / (float) tHeight * cropHeight);
            }
        } else {
            cropWidth = viewWidth;
            cropHeight = 230;
        }

        imageWidth = iWidth;
        // Example: an image 1200 wide in a 1080 wide view gives offsetX 60.
        offsetX = (iWidth - vWidth) / 2;
        offsetY = (iHeight - vHeight) / 2;
        // The frame starts centered in the view.
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;

        // The mask is sized to the image, not the view, which is why the offsets are added when
        // drawing into it.
        maskBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_4444);
        drawingCanvas = new Canvas(maskBitmap);
    }

    public int getFaith() {
        return faith;
    }

    public ArrayList<Integer> getTrimData() {
        ArrayList<Integer> result = new ArrayList<>();
        // Integer division rounds half sizes down; a center of 540 with width 1040 gives left 20.
        result.add(centerX - cropWidth / 2);
        result.add(centerY - cropHeight / 2);
        result.add(cropWidth);
        result.add(cropHeight);
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            if (faith == 0) {
                // The mask is cleared each draw, the view area is dimmed, and the frame is then
                // punched out with the CLEAR mode so the image shows through.
                drawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                drawingCanvas.drawRect(offsetX, offsetY, viewWidth + offsetX, viewHeight + offsetY, dimPaint);

                if (!drawOval) {
                    drawingCanvas.drawRect(centerX - cropWidth / 2 + offsetX, centerY - cropHeight / 2 + offsetY, centerX + cropWidth / 2 + offsetX, centerY + cropHeight / 2 + offsetY, clearPaint);
                } else {
                    drawingCanvas.drawOval(new RectF(centerX - cropWidth / 2 + offsetX, centerY - cropHeight / 2 + offsetY, centerX + cropWidth / 2 + offsetX, centerY + cropHeight / 2 + offsetY), clearPaint);
                }

                // The border is inset 2px on the left and right only.
                drawingCanvas.drawRect(centerX - cropWidth / 2 + offsetX + 2, centerY - cropHeight / 2 + offsetY, centerX + cropWidth / 2 + offsetX - 2, centerY + cropHeight / 2 + offsetY, borderPaint);

                if (!trimPhoto) {
                    // Corner handles of radius 12 are drawn only when resizing is possible, that
                    // is, outside photo mode.
                    drawingCanvas.drawCircle(centerX - cropWidth / 2 + offsetX, centerY - cropHeight / 2 + offsetY, 12.0f, handlePaint);
                    drawingCanvas.drawCircle(centerX - cropWidth / 2 + offsetX, centerY + cropHeight / 2 + offsetY, 12.0f, handlePaint);
                    drawingCanvas.drawCircle(centerX + cropWidth / 2 + offsetX, centerY - cropHeight / 2 + offsetY, 12.0f, handlePaint);
                    drawingCanvas.drawCircle(centerX + cropWidth / 2 + offsetX, centerY + cropHeight / 2 + offsetY, 12.0f, handlePaint);
                }

                canvas.drawBitmap(maskBitmap, 0, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float endX, endY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (touchMode == "MOVE") {
                    // Moves the center by the finger's movement since the last event; adding a
                    // float to an int field drops the fraction.
                    endX = event.getX() - touchStartX;
                    endY = event.getY() - touchStartY;
                    centerX += endX;
                    centerY += endY;
                } else if (touchMode == "SCALE") {
                    // Scale step is the current finger distance from the frame center over the
                    // previous one; 200 then 210 gives 1.05.
                    float cur = distance(centerX + offsetX, centerY + offsetY, (int) event.getX(), (int) event.getY());
                    float rate = cur / lastDistance;

                    // 1回あたりの拡大率を0.95〜1.05に制限する
                    if (!(rate < 1.05)) rate = 1.05f;
                    // The negated tests also turn a NaN ratio, as from 0/0, into 1.05.
                    if (!(rate > 0.95)) rate = 0.95f;

                    float mag = rate;
                    // rate is 0.95 to 1.05 here; when growing the view size caps it, and when
                    // shrinking the 100px minimum applies.
                    if (rate > 1) {
                        // Example: width 1060 in a 1080 view at 1.05 would reach 1113, so mag
                        // becomes 1080/1060, about 1.019, and the frame just fits.
                        if (cropWidth * rate > viewWidth)
                            mag = (float) viewWidth / cropWidth;
                        if (cropHeight * rate > viewHeight)
                            mag = Math.min(mag, (float) viewHeight / cropHeight);
                    } else {
                        // Example: width 102 at 0.95 would give 96.9, so mag becomes 100/102 and
                        // the width stays 100; the max keeps both sides at least 100.
                        if (cropWidth * rate < 100)
                            mag = 100f / cropWidth;
                        if (cropHeight * rate < 100)
                            mag = Math.max(mag, 100f / cropHeight);
                    }

                    // One factor for both sides keeps the aspect ratio; the int fields truncate
                    // the result.
                    cropHeight *= mag;
                    cropWidth *= mag;
                }

                // Clamping keeps the frame in the view: center 30 with width 100 puts the left
                // edge at -20, so centerX becomes 50.
                if (centerX - cropWidth / 2 < 0)
                    centerX = cropWidth / 2;
                else if (centerX + cropWidth / 2 > viewWidth)
                    centerX = viewWidth - cropWidth / 2;

                if (centerY - cropHeight / 2 < 0) {
                    centerY = cropHeight / 2;
                } else if (centerY + cropHeight / 2 > viewHeight) {
                    centerY = viewHeight - cropHeight / 2;
                }

                // Reset on every move so the next scale step is relative to this event.
                lastDistance = distance(centerX + offsetX, centerY + offsetY, (int) event.getX(), (int) event.getY());

                // The start point is moved to this event so the next move uses only the new delta.
                touchStartX = event.getX();
                touchStartY = event.getY();

                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();

                // 枠の内側なら移動、枠の縁の周辺なら拡大縮小
                if (centerX + offsetX - cropWidth / 2 + 40 < touchStartX && centerX + offsetX + cropWidth / 2 - 40 > touchStartX && centerY + offsetY - cropHeight / 2 + 40 < touchStartY && centerY + offsetY + cropHeight / 2 - 40 > touchStartY) {
                    touchMode = "MOVE";
                } else if (centerX + offsetX - cropWidth / 2 - 40 < touchStartX && centerX + offsetX + cropWidth / 2 + 40 > touchStartX && centerY + offsetY - cropHeight / 2 - 40 < touchStartY && centerY + offsetY + cropHeight / 2 + 40 > touchStartY) {
                    // Here the touch is outside the inner zone, the frame shrunk by 40px per side,
                    // but inside the frame grown by 40px. Example: left edge at 100 and x 120
                    // fails the inner test, needing above 140, and passes this one, needing above
                    // 60. Touches outside both zones leave the mode unchanged.
                    lastDistance = distance(centerX + offsetX, centerY + offsetY, (int) event.getX(), (int) event.getY());
                    if (!trimPhoto)
                        touchMode = "SCALE";
                    else
                        touchMode = "MOVE";
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = "NONE";
                break;
        }

        // Returning true for every event, including down, keeps the move and up events of the
        // gesture coming to this view.
        return true;
    }

    public void setDrawOvalFlag(boolean sw) {
        drawOval = sw;
    }

    public void setTrimPhotoFlag(boolean sw) {
        trimPhoto = sw;
    }

    /**
     * Straight-line distance between two integer points, as a float.
     */
    public final float distance(int x1, int y1, int x2, int y2) {
        float xx = (float) (x1 - x2);
        float yy = (float) (y1 - y2);

        return (float) Math.sqrt((xx * xx) + (yy * yy));
    }
}
