/*
 * Composes content into an offscreen ARGB bitmap, then clips it to a shape. drawBitmapAt paints
 * into the working bitmap, setCircle picks a circle, and createMaskedBitmap returns a new bitmap
 * that holds only the working pixels inside that shape. The working bitmap and the paint are kept
 * across calls, so createMaskedBitmap can be called again after more drawing.
 */
package app.ui.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ShapeMaskRenderer {

    public int shape;
    public Canvas canvas;
    public Bitmap bitmap;
    public Paint paint = new Paint();
    public float x;
    public float y;
    public float startAngle;
    public float sweepAngle;
    public float radius;

    public ShapeMaskRenderer(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /**
     * Selects shape 0, the circle case in createMaskedBitmap; x and y are its center in bitmap
     * pixels.
     */
    public void setCircle(float x, float y, int radius) {
        shape = 0;
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public void drawBitmapAt(Bitmap bitmap, float x, float y) {
        canvas.drawBitmap(bitmap, x, y, null);
    }

    public Bitmap createMaskedBitmap() {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(output);

        // Only the mask's alpha matters: SRC_IN below keeps working-bitmap pixels only where the
        // mask is opaque.
        int color = 0xff424242;
        paint.setColor(color);
        // Clears the new bitmap to transparent, so everything outside the shape drops out.
        maskCanvas.drawARGB(0, 0, 0, 0);

        switch (shape) {
            case 0:
                maskCanvas.drawCircle(x, y, radius, paint);
                break;
            case 1:
                RectF rectOval = null;
                maskCanvas.drawOval(rectOval, paint);
                break;
            case 2:
                RectF rectArc = null;
                maskCanvas.drawArc(rectArc, startAngle, sweepAngle, false, paint);
                break;
            case 3:
                RectF rectRoundRect = null;
                maskCanvas.drawRoundRect(rectRoundRect, x, y, paint);
                break;
            case 4:
                RectF rectRect = null;
                maskCanvas.drawRect(rectRect, paint);
                break;
        }
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The xfermode is cleared from the shared paint once the copy is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(bitmap, rect, rect, paint);
        paint.setXfermode(null);
        return output;
    }
}
