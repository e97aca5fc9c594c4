/*
 * Glide RequestManager that hands out ImageRequestBuilder instances for every resource class and
 * keeps its default request options as ImageOptions. Drawable and file loads both go through as,
 * so they get the same builder type.
 */
package app.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class ImageRequestManager extends RequestManager {

    public ImageRequestManager(Glide glide,
                               Lifecycle lifecycle,
                               RequestManagerTreeNode treeNode,
                               Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        // Every typed request is built here, including those from asDrawable and load, which is
        // why their casts to ImageRequestBuilder hold.
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public RequestBuilder asBitmap() {
        // Bitmap requests also get the parent's bitmap decode options applied.
        return (ImageRequestBuilder) super.asBitmap();
    }

    @Override
    public RequestBuilder asDrawable() {
        return (ImageRequestBuilder) as(Drawable.class);
    }

    @Override
    public void setRequestOptions(RequestOptions o) {
        // ImageOptions are stored as they are; any other options are copied onto a new
        // ImageOptions with the same settings.
        if (o instanceof ImageOptions) {
            super.setRequestOptions(o);
        } else {
            super.setRequestOptions(new ImageOptions().apply(o));
        }
    }

    @Override
    public RequestBuilder load(File file) {
        return (ImageRequestBuilder) asDrawable().load(file);
    }
}
