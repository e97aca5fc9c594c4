/*
 * Callback that receives each ImageSource a video view forwards as a frame.
 */
package com.veldevo.welvorix.android.av.video;

import app.stream.window.ImageSource;

public interface VideoFrameListener {

    /**
     * フレームの更新通知を受け取る。
     * 
     * @param source
     */
    void onFrame(ImageSource source);
}
