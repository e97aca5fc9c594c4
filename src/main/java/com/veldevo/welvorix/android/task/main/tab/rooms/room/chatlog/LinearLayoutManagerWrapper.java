package com.veldevo.welvorix.android.task.main.tab.rooms.room.chatlog;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Layout manager for the chat log that only overrides supportsPredictiveItemAnimations() to answer
 * false.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    /**
     * Same four-argument constructor as LinearLayoutManager, so it can be created from layout XML
     * attributes.
     */
    public LinearLayoutManagerWrapper(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 親クラスの supportsPredictiveItemAnimations() を常に false にする。
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {

        return false;
    }

}
