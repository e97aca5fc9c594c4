/*
 * A TextureView that acts as the VideoViewCallback for a video stream, forwarding each frame it is
 * handed to one optional VideoFrameListener and reporting its own laid-out size as the view size.
 */
package com.veldevo.welvorix.android.av.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import app.stream.window.EmptyImageSource;
import app.stream.window.ImageSource;
import app.stream.window.VideoViewCallback;

/**
 * Android実装の動画View。
 * 
 */
public class AndroidVpxVideoView extends TextureView
        implements VideoViewCallback {

    /**
     * Only one listener is held; while it is null, frames passed to onRefresh and onSource are
     * dropped.
     */
    public VideoFrameListener frameListener = null;

    public AndroidVpxVideoView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public void onRefresh() {

        // A refresh hands the listener an EmptyImageSource, so the listener is called even when
        // there is no new picture data.
        ImageSource source = new EmptyImageSource();
        if (frameListener != null) {
            frameListener.onFrame(source);
        }
    }

    @Override
    public int getViewHeight() {

        // Returns 0 until the view has been laid out.
        return super.getHeight();
    }

    @Override
    public int getViewWidth() {

        return super.getWidth();
    }

    @Override
    public void onSource(ImageSource imageSource) {

        if (frameListener != null) {
            frameListener.onFrame(imageSource);
        }
    }

    public void setVideoFrameListener(VideoFrameListener l) {

        frameListener = l;
    }
}
