/*
 * Picasso callback for the article thumbnail that LinkPreviewCallback loads. On success or failure
 * it cancels the image view's request in Picasso, and on failure it also logs a warning and the
 * stack trace when logging is enabled.
 */
package app.chatlog.viewholder;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.storage.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

public class ArticleImageCallback implements Callback
{
    @NonNull public final ImageView imageView;

    public ArticleImageCallback(ChatLogRTextItemViewHolder holder, @NonNull ImageView imageView)
    {
        this.imageView = imageView;
    }

    @Override
    public void onSuccess()
    {
        Picasso.get().cancelRequest(imageView);
    }

    @Override
    public void onError(Exception e)
    {
        Picasso.get().cancelRequest(imageView);
        if (Log.isEnabled())
        {
            Log.warn("ChatLogRTextItemViewHolder", "setImageWithPicasso into onError ARTICLE_IMG");
            e.printStackTrace();
        }
    }
}
