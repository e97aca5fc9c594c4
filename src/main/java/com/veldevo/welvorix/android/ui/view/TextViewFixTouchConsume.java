/*
 * Lets a text view consume a touch only when a link reported a hit, so other touches fall through
 * to its parent.
 */
package com.veldevo.welvorix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewFixTouchConsume extends TextView {
    public boolean consumeLinkTouch = true;
    public boolean linkHit;


    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        linkHit = false;
        boolean res = super.onTouchEvent(event);
        // linkHit is cleared before each event, so this returns true only if setLinkHit(true) ran
        // while super.onTouchEvent was handling it. With consumeLinkTouch off, the normal TextView
        // result is kept.
        if(consumeLinkTouch){return linkHit;}
        else{return res;}
    }

    public void setLinkHit (boolean res) { linkHit = res; }

    @Override
    public boolean hasFocusable() {
        // Always reports no focusable content, whatever the view's own focus settings.
        return false;
    }
}
