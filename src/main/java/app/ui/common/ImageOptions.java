/*
 * Glide RequestOptions subclass whose builder overrides each call the parent and cast the result
 * back to ImageOptions. A chain begun on an ImageOptions therefore stays one at runtime, even
 * though most overrides declare RequestOptions as their return type. ImageRequestManager relies on
 * this by wrapping any plain RequestOptions in an ImageOptions before storing it.
 */
package app.ui.common;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Declared final, so no further subclass can change what these casts return.
 */
public final class ImageOptions extends RequestOptions implements Cloneable {

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageOptions) super.diskCacheStrategy(strategy);
    }
    @Override
    public RequestOptions onlyRetrieveFromCache(boolean flag) {
        return (ImageOptions) super.onlyRetrieveFromCache(flag);
    }
    @Override
    public RequestOptions clone() {
        // Object cloning keeps the runtime class, so the cast holds for copies made here.
        return (ImageOptions) super.clone();
    }
    @Override
    public RequestOptions priority(Priority priority) {
        return (ImageOptions) super.priority(priority);
    }
    /**
     * Locks the options against further changes and returns this.
     */
    @Override
    public RequestOptions lock() {
        return (ImageOptions) super.lock();
    }
    @Override
    public RequestOptions skipMemoryCache(boolean flag) {
        return (ImageOptions) super.skipMemoryCache(flag);
    }
    @Override
    public RequestOptions override(int width, int height) {
        return (ImageOptions) super.override(width, height);
    }
    @Override
    public RequestOptions signature(Key option) {
        return (ImageOptions) super.signature(option);
    }
    @Override
    public <Y> RequestOptions set(Option<Y> option, Y value) {
        return (ImageOptions) super.set(option, value);
    }
    @Override
    public ImageOptions apply(BaseRequestOptions<?> other) {
        // Copies the settings of other into these options; ImageRequestManager uses this to turn
        // plain options into ImageOptions.
        return (ImageOptions) super.apply(other);
    }
    @Override
    public RequestOptions decode(Class resourceClass) {
        return (ImageOptions) super.decode(resourceClass);
    }
    @Override
    public RequestOptions format(DecodeFormat format) {
        return (ImageOptions) super.format(format);
    }
    @Override
    public RequestOptions autoClone() {
        return (ImageOptions) super.autoClone();
    }
}
