package app.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Request manager that hands out ImageRequestBuilder instances in place of the default builder.
 */
public class ImageRequestManager extends c.c.a.i {

    public ImageRequestManager(c.c.a.c_2 glide,
                               c.c.a.n.h lifecycle,
                               c.c.a.n.m treeNode,
                               Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public c.c.a.h a(Class resourceClass) {
        return new ImageRequestBuilder<>(b_4, this, resourceClass, c_4);
    }

    @Override
    public c.c.a.h b() {
        // Bitmap requests also get the parent's shared options field m applied.
        return (ImageRequestBuilder) a(Bitmap.class).a(c.c.a.i.m);
    }

    @Override
    public c.c.a.h c() {
        return (ImageRequestBuilder) a(Drawable.class);
    }

    /**
     * Ensures stored options are always ImageOptions; other options are wrapped by merging them
     * into a new instance.
     */
    @Override
    public void a(c.c.a.q.e_2 o) {
        if (o instanceof ImageOptions) {
            super.a(o);
        } else {
            super.a(new ImageOptions().a(o));
        }
    }

    @Override
    public c.c.a.h a(File file) {
        return (ImageRequestBuilder) c().a(file);
    }
}
