/*
 * Loader that produces a stamp's Bitmap and caches the last delivered one in bitmap.
 * loadInBackground asks CommonVariable for a bitmap scaled to 76 by 76. When that returns null, it
 * asks ImageManager for the stamp frame image with a ByteArrayResultListener bound to this loader,
 * and returns null. onStartLoading delivers any cached bitmap and forces a load when content
 * changed or nothing is cached. onReset stops loading and drops the cache.
 */
package app.room.handlers;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import app.welvorix.callback.ImageManager;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.chatlog.Stamp;

public class StampImageLoader extends AsyncTaskLoader<Bitmap> {


    private static final String _LOG_TAG_ = "StampTaskLoader";

    public Context context;
    public Stamp stamp;

    public Bitmap bitmap;

    public StampImageLoader(Context context, Stamp stamp)
    {
        super(context);
        this.context = context;
        this.stamp = stamp;
    }

    @Override
    public void deliverResult(Bitmap image)
    {
        if (Log.isEnabled()) {
            Log.warn(_LOG_TAG_, AppUtils.newBuilderWith("deliverResult: ").append(stamp.toString()).toString());
        }
        // After a reset, results are dropped, so a stale bitmap is neither cached nor delivered.
        if(isReset())
            return;
        bitmap = image;
        super.deliverResult(image);
    }

    @Override
    public Bitmap loadInBackground()
    {
        if (Log.isEnabled()) {
            Log.warn(_LOG_TAG_, AppUtils.newBuilderWith("loadInBackground: ").append(stamp.toString()).toString());
        }
        Bitmap image = CommonVariable.getInstance().loadScaledSystemBitmap(context, stamp.getId(), stamp.getIndex(), 76.0F, 76.0F);
        if (image == null) {
            // No local bitmap: request the stamp image through the image manager
            ImageManager.getInstance().loadStampFrameImage(stamp.getId(), stamp.getIndex(), new ByteArrayResultListener(this));
        }
        return image;
    }

    @Override
    public void onReset()
    {
        if (Log.isEnabled()) {
            Log.warn(_LOG_TAG_, AppUtils.newBuilderWith("onReset: ").append(stamp.toString()).toString());
        }
        super.onReset();
        // The running load is cancelled before the cache is cleared, so it cannot refill the cache
        // afterwards.
        onStopLoading();
        bitmap = null;
    }

    @Override
    public void onStartLoading()
    {
        if (Log.isEnabled()) {
            Log.warn(_LOG_TAG_, AppUtils.newBuilderWith("onStartLoading: ").append(stamp.toString()).toString());
        }
        if(bitmap != null)
            deliverResult(bitmap);
        // A cached bitmap skips the new load unless content changed; with no cache, a load is
        // always forced.
        if(takeContentChanged() || bitmap == null)
            forceLoad();
    }

    @Override
    public void onStopLoading()
    {
        if (Log.isEnabled()) {
            Log.warn(_LOG_TAG_, AppUtils.newBuilderWith("onStopLoading: ").append(stamp.toString()).toString());
        }
        cancelLoad();
    }
}
