/*
 * Redraws the room's video on a TextureView canvas whenever a decoded frame arrives, but only
 * while the surface exists: the surface callbacks register and unregister this object as the frame
 * listener and link the updater to the view. Each frame goes to the updater through applyChunks,
 * then the whole canvas is redrawn: the local window stretched over the view, then every remote
 * window clipped to a circle around its centre. draw is synchronized, so frames arriving together
 * do not lock the canvas twice.
 */
package app.session.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import app.stream.window.ImageSource;
import app.stream.window.ImageStream;

import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.av.video.VideoFrameListener;
import com.veldevo.welvorix.core.av.video.VideoWindow;

import java.util.ArrayList;

/**
 * Draws the video windows on the room's texture view while its surface exists: each new frame is
 * given to its window (applyChunks) and the local window is drawn over the whole view, remote
 * windows as circles at their centres.
 */
public class VideoSurfaceListener implements TextureView.SurfaceTextureListener, VideoFrameListener {

    public final AndroidVpxVideoView videoView;
    public final VideoLayoutUpdater renderer;

    public VideoSurfaceListener(AndroidVpxVideoView videoView, VideoLayoutUpdater renderer) {
        this.videoView = videoView;
        this.renderer = renderer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        renderer.listener = videoView;
        videoView.setVideoFrameListener(this);
        draw();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        draw();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Frame delivery stops before the surface goes; returning true lets the TextureView
        // release the SurfaceTexture, so no drawing may follow.
        videoView.setVideoFrameListener(null);
        renderer.listener = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Frames are drawn as they come from the decoders (onFrame), not on texture updates.
    }

    @Override
    public void onFrame(ImageSource source) {
        // applyChunks takes a list, so the single source is wrapped in one.
        ArrayList<ImageSource> sources = new ArrayList<>();
        sources.add(source);
        renderer.applyChunks(sources);
        draw();
    }

    public synchronized void draw() {
        Canvas canvas = videoView.lockCanvas();
        // lockCanvas returns null when there is no surface to draw on; the frame is then not
        // shown.
        if (canvas == null) {
            return;
        }
        try {
            // Clearing to transparent first keeps circles from earlier frames off the parts the
            // new frame leaves empty.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int viewWidth = videoView.getWidth();
            VideoWindow local = renderer.localWindow;
            if (local != null) {
                drawFrame(canvas, local.renderer, new RectF(0, 0, viewWidth, videoView.getHeight()), false);
            }
            for (VideoWindow window : renderer.windows.values()) {
                // The radius is half the view width times the ratio; with a 1080 view and ratio
                // 0.25 it is 135, a square from 135 left and above the window's centre to 135
                // right and below. Windows under 1 pixel are skipped.
                float radius = viewWidth * window.ratio * 0.5f;
                if (radius >= 1f) {
                    drawFrame(canvas, window.renderer, new RectF(window.width - radius, window.height - radius,
                            window.width + radius, window.height + radius), true);
                }
            }
        } finally {
            // Posting in finally returns the canvas even when drawing throws, so the surface is
            // not left locked.
            videoView.unlockCanvasAndPost(canvas);
        }
    }

    public void drawFrame(Canvas canvas, ImageStream frame, RectF dst, boolean circle) {
        // Frames that are incomplete or have no pixel array are skipped.
        if (frame == null || !frame.complete || frame.tileIndex == null) {
            return;
        }
        // tileIndex holds one ARGB colour int per pixel, tileWidth by tileHeight; a new bitmap is
        // built per frame and scaled into dst.
        Bitmap bitmap = Bitmap.createBitmap(frame.tileIndex, frame.tileWidth, frame.tileHeight, Bitmap.Config.ARGB_8888);
        // save and restore confine the circle clip to this one frame.
        canvas.save();
        if (circle) {
            Path clip = new Path();
            clip.addOval(dst, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        canvas.drawBitmap(bitmap, null, dst, null);
        canvas.restore();
        // Recycled right after drawing, since the bitmap is not kept.
        bitmap.recycle();
    }
}
