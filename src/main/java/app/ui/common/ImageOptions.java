package app.ui.common;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Options subclass whose overrides cast the parent's result back to ImageOptions so chained calls
 * keep this type.
 */
public final class ImageOptions extends c.c.a.q.e_2 implements Cloneable {

    @Override
    public c.c.a.q.a_2 a(c.c.a.m.i.i strategy) {
        return (ImageOptions) super.a(strategy);
    }
    @Override
    public c.c.a.q.a_2 b(boolean flag) {
        return (ImageOptions) super.b(flag);
    }
    @Override
    public c.c.a.q.a_2 clone() {
        return (ImageOptions) super.clone();
    }
    @Override
    public c.c.a.q.a_2 a(Priority priority) {
        return (ImageOptions) super.a(priority);
    }
    /**
     * Sets the flag directly and returns this, unlike the other overrides, which delegate to the
     * parent.
     */
    @Override
    public c.c.a.q.a_2 b() {
        u = true;
        return this;
    }
    @Override
    public c.c.a.q.a_2 a(boolean flag) {
        return (ImageOptions) super.a(flag);
    }
    @Override
    public c.c.a.q.a_2 a(int width, int height) {
        return (ImageOptions) super.a(width, height);
    }
    @Override
    public c.c.a.q.a_2 a(c.c.a.m.b_2 option) {
        return (ImageOptions) super.a(option);
    }
    @Override
    public c.c.a.q.a_2 a(c.c.a.m.c_2 option, Object value) {
        return (ImageOptions) super.a(option, value);
    }
    /**
     * Merges another options object into this one; used to convert foreign options.
     */
    public ImageOptions a(c.c.a.q.a_2<?> other) {
        return (ImageOptions) super.a(other);
    }
    @Override
    public c.c.a.q.a_2 a(Class resourceClass) {
        return (ImageOptions) super.a(resourceClass);
    }
    @Override
    public c.c.a.q.a_2 a(DecodeFormat format) {
        return (ImageOptions) super.a(format);
    }
    @Override
    public c.c.a.q.a_2 a() {
        return (ImageOptions) super.a();
    }
}
