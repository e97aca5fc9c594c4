package app.chatlog.viewholder;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.storage.Log;

import com.squareup.picasso.Picasso;

public class ArticleImageCallback implements c.j.b.e_2
{
    @NonNull public final ImageView imageView;

    public ArticleImageCallback(ChatLogRTextItemViewHolder holder, @NonNull ImageView imageView)
    {
        this.imageView = imageView;
    }

    @Override
    public void b()
    {
        // The image loaded, so the pending request for this view is cancelled.
        Picasso.a().a(imageView);
    }

    @Override
    public void onError(Exception e)
    {
        // On failure the request is also cancelled, leaving the view's current image.
        Picasso.a().a(imageView);
        if (Log.isEnabled())
        {
            Log.warn("ChatLogRTextItemViewHolder", "setImageWithPicasso into onError ARTICLE_IMG");
            e.printStackTrace();
        }
    }
}
