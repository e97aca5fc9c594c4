/*
 * Receives the link-preview result for one post, then stores it and shows it. For a readable page,
 * the first image is downloaded and saved under the room and post, and the title, canonical URL
 * and description are written to SQLite. This storing happens even if the row has since moved to
 * another post. Only if the row is still tagged with this post id are the article views filled,
 * the image loaded with Picasso, a click handler set to open the page URL, and the measured height
 * passed to the adapter.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.db.SqliteWrapper;
import app.welvorix.callback.ImageManager;
import app.model.BinaryListener;
import app.net.ImageRequest;
import app.storage.Log;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.squareup.picasso.Picasso;
import com.leocardz.link.preview.library.SourceContent;

public class LinkPreviewCallback implements com.leocardz.link.preview.library.LinkPreviewCallback
{
    @NonNull public final ChatLogRTextItemViewHolder holder;
    /**
     * roomId and postId are the keys under which the image bytes and the summary are stored.
     */
    public final long roomId;
    public final int postId;
    @NonNull public final ChatLogData postData;

    public LinkPreviewCallback(@NonNull ChatLogRTextItemViewHolder holder, long roomId, int postId, @NonNull ChatLogData postData)
    {
        this.holder = holder;
        this.roomId = roomId;
        this.postId = postId;
        this.postData = postData;
    }

    @Override
    public void onPre()
    {}

    @Override
    public void onPos(SourceContent sourceContent, boolean isNull)
    {
        // A null result or an empty final URL means the page could not be read, and nothing is
        // saved or shown.
        if (isNull)
        {	// Url content Cannot read
            return;
        }
        if (sourceContent.getFinalUrl().equals(""))
        {	// Url content Cannot read
            return;
        }

        int listSize = sourceContent.getImages().size();
        if (listSize > 0)
        {
            // Only the first image of the page is used, both for storage here and for display
            // below.
            final String url = sourceContent.getImages().get(0);

            ImageManager.getInstance().downloadImage(new ImageRequest(null, url), new BinaryListener()
            {
                @Override
                public void onBytes(byte[] bytes)
                {
                    if (bytes == null) return;

                    CommonVariable.getInstance().saveSupplyData(roomId, postId, bytes);
                }
            });
        }

        final String contentTitle = sourceContent.getTitle();
        String contentCanonicalUrl = sourceContent.getCannonicalUrl();
        String contentDescription = sourceContent.getDescription();

        SqliteWrapper.getInstance().saveSummaryData(this.holder.articleLayout.getContext(),roomId, postId, contentCanonicalUrl, contentTitle, contentDescription);

        if (Log.isEnabled())
        {
            Log.warn("ChatLogRTextItemViewHolder", new StringBuilder("sourceContent.getImages().size(): ").append(sourceContent.getImages().size()).toString());
            if (sourceContent.getImages().size() > 0) Log.warn("ChatLogRTextItemViewHolder", new StringBuilder("sourceContent.getImages().get(0): ").append(sourceContent.getImages().get(0)).toString());
            Log.warn("ChatLogRTextItemViewHolder", "sourceContent.getTitle(): " + contentTitle);
            Log.warn("ChatLogRTextItemViewHolder", "sourceContent.getCannonicalUrl(): " + contentCanonicalUrl);
            Log.warn("ChatLogRTextItemViewHolder", "sourceContent.getDescription(): " + contentDescription);
        }

        int tempPostId = 0;
        try
        {
            // The tag is unboxed to int. A null tag or a tag that is not an Integer throws and is
            // caught below, and a different id means the row was rebound. In all three cases the
            // views are left unchanged.
            tempPostId = (int)this.holder.itemView.getTag();
            if (this.postId != tempPostId)
            {
                if (Log.isEnabled())
                {
                    Log.warn("ChatLogRTextItemViewHolder", "tempPostId != (int) tempView.getTag()");
                }
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        this.holder.articleLayout.setVisibility(View.VISIBLE);
        this.holder.articleTitleView.setText(contentTitle);
        this.holder.articleDomainView.setText(contentCanonicalUrl);
        this.holder.articleDescriptionView.setText(contentDescription);

        final String contentUrl = sourceContent.getUrl();

        {
            if (listSize > 0)
            {
                this.holder.articleImageView.setVisibility(View.VISIBLE);
                String contentImageUrl0 = sourceContent.getImages().get(0);
                ImageView imageView = this.holder.articleImageView;
                // ArticleImageCallback cancels the view's request when the load finishes either
                // way.
                Picasso.get().load(contentImageUrl0).into(imageView,
 new ArticleImageCallback(this.holder, imageView));
            }
            else
            {	// IMAGES
                this.holder.articleImageView.setVisibility(View.GONE);
            }
        }

        this.holder.articleLayout.setOnClickListener(null);
        this.holder.articleLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // contentUrl is the page URL, not the canonical URL shown in the domain view.
                holder.roomLogic.showMessage(contentUrl);
            }
        });

        // measure(0, 0) passes UNSPECIFIED specs, which gives the layout's natural height; a
        // height of 0 skips the adapter call. The cast requires the holder's listener to be a
        // ChatListAdapter.
        this.holder.articleLayout.measure(0, 0);
        int l = this.holder.articleLayout.getMeasuredHeight();
        if (l > 0)
        {
            ChatListAdapter adapter = (ChatListAdapter)this.holder.listener;
            adapter.replaceAt(l, this.postData);
        }
    }
}
