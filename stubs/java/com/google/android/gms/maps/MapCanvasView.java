/*
 * Stand-in for Google Maps (see SupportMapFragment): the view that draws a GoogleMap and pans its
 * camera when dragged.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

class MapCanvasView extends View {

    private final GoogleMap map;
    private float lastX;
    private float lastY;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas, getWidth(), getHeight());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                map.pan(lastX - event.getX(), lastY - event.getY());
                break;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
