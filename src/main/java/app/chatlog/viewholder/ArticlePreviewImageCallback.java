/*
 * Picasso callback for an article preview image. On both success and error it cancels any Picasso
 * request still tied to the same image view. On error it also logs a warning and prints the stack
 * trace, but only while logging is enabled.
 */
package app.chatlog.viewholder;

import android.widget.ImageView;

import app.storage.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

/**
 * 記事の画像取得コールバック
 */
public class ArticlePreviewImageCallback implements Callback {

    /**
     * The holder argument is not kept; only the image view is.
     */
    public final ImageView imageView;

    public ArticlePreviewImageCallback(TextViewHolder holder, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onSuccess() {
        Picasso.get().cancelRequest(imageView);
    }

    @Override
    public void onError(Exception e) {
        Picasso.get().cancelRequest(imageView);
        if (Log.isEnabled()) {
            Log.warn("ChatLogLTextItemViewHolder", "setImageWithPicasso into onError ARTICLE_IMG");
            e.printStackTrace();
        }
    }
}
