/*
 * A PopupWindow set up once in the constructor and reused: each show swaps in new content and
 * drops it below the anchor.
 */
package com.veldevo.welvorix.android.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Small popup under an input's error icon that shows what is wrong with the input; a tap outside
 * closes it.
 */
public class ErrorPopup extends PopupWindow {
    public ErrorPopup(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With outside touches and focus enabled, a tap outside or the back key dismisses the
        // popup, and the transparent background leaves only the content visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Shows the given content right below the anchor, e.g. the tapped error icon.
     */
    public void show(View anchor, View content) {
        // Content is replaced on every call, so one popup can show different messages one after
        // another.
        setContentView(content);
        showAsDropDown(anchor);
    }
}
