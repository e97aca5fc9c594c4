/*
 * Handles the result of a link preview crawl for one chat post. It saves the summary text to the
 * database and stores the first image's bytes per room and post, so a later bind can draw the card
 * from cache. Only after that does it check that the holder still shows the same post. If it does,
 * it fills the card, loads the image, passes the URL to showMessage on tap, and reports the card's
 * measured height to the list adapter.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.ImageView;

import app.db.SqliteWrapper;
import app.welvorix.callback.ImageManager;
import app.model.BinaryListener;
import app.net.ImageRequest;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.squareup.picasso.Picasso;
import com.leocardz.link.preview.library.SourceContent;

public class ArticlePreviewCallback implements com.leocardz.link.preview.library.LinkPreviewCallback {

    /**
     * These values are fixed when the request is made. The crawl finishes later, so they are what
     * tie the result to its post.
     */
    public final TextViewHolder holder;
    public final long roomId;
    public final int postIndex;
    public final ChatLogData data;

    public ArticlePreviewCallback(
            TextViewHolder holder,
            long roomId,
            int postIndex,
            ChatLogData data
    ) {
        this.holder = holder;
        this.roomId = roomId;
        this.postIndex = postIndex;
        this.data = data;
    }

    /**
     * Nothing is prepared before the crawl; all the work happens in onPos.
     */
    @Override
    public void onPre() {
    }

    @Override
    public void onPos(SourceContent sourceContent, boolean isNull) {

        // With no result or an empty final URL, nothing is cached and the card stays as bindData
        // left it.
        if (isNull || sourceContent.getFinalUrl().equals("")) {
            return;
        }

        // 画像索引
        int imageNum = sourceContent.getImages().size();
        // Only the first image is used. Its bytes are stored even if the holder has since been
        // reused, and a null download is ignored.
        if (imageNum > 0) {
            String url = sourceContent.getImages().get(0);
            ImageManager.getInstance().downloadImage(new ImageRequest(null, url), new BinaryListener() {
                @Override
                public void onBytes(byte[] bytes) {
                    if (bytes != null) {
                        CommonVariable.getInstance().saveSupplyData(roomId, postIndex, bytes);
                    }
                }
            });
        }

        // The summary is saved before the recycle check, so it is kept even when the view has
        // moved on; bindData reads it back by room and post.
        final String urlTitle = sourceContent.getTitle();
        final String urlCannonicalUrl = sourceContent.getCannonicalUrl();
        final String urlDescription = sourceContent.getDescription();
        // DBにSummarizeされたデータ保存
        SqliteWrapper.getInstance().saveSummaryData(
                holder.articleLayout.getContext(),
                roomId, postIndex, urlCannonicalUrl, urlTitle, urlDescription);

        if (Log.isEnabled()) {
            Log.warn("ChatLogLTextItemViewHolder",
                    AppUtils.newBuilderWith("sourceContent.getImages().size(): ").append(sourceContent.getImages().size()).toString());
            if (sourceContent.getImages().size() > 0) {
                Log.warn("ChatLogLTextItemViewHolder",
                        AppUtils.newBuilderWith("sourceContent.getImages().get(0): ").append(sourceContent.getImages().get(0)).toString());
            }
            Log.warn("ChatLogLTextItemViewHolder",
                    "sourceContent.getTitle(): " + urlTitle);
            Log.warn("ChatLogLTextItemViewHolder",
                    "sourceContent.getCannonicalUrl(): " + urlCannonicalUrl);
            Log.warn("ChatLogLTextItemViewHolder",
                    "sourceContent.getDescription(): " + urlDescription);
        }

        // The itemView tag holds the post id the holder shows now. A different id means the view
        // was reused for another post and must not be changed. A missing or non-int tag throws,
        // which also ends here.
        try {
            // ViewHolderが再利用されて別のViewに移動している可能性があるので、ここでViewを操作すると
            // おかしおくなる可能性がある
            int tempPostId = postIndex;
            View tempView = holder.itemView;
            if (tempPostId != (int) tempView.getTag()) {
                if (Log.isEnabled()) {
                    Log.warn("ChatLogLTextItemViewHolder", "tempPostId != (int) tempView.getTag()");
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        holder.articleLayout.setVisibility(View.VISIBLE);

        // Title
        holder.articleTitleView.setText(urlTitle);
        // Domain
        holder.articleDomainView.setText(urlCannonicalUrl);
        // Description
        holder.articleDescriptionView.setText(urlDescription);

        // A tap passes this URL to roomLogic.showMessage, not the canonical URL shown as the
        // domain.
        final String url = sourceContent.getUrl();
        if (imageNum > 0) {
            holder.articleImageView.setVisibility(View.VISIBLE);
            String articleImageUrl = sourceContent.getImages().get(0);
            // 画像あれば、読み出す
            ImageView imgView = holder.articleImageView;
            Picasso.get()
                    .load(articleImageUrl)
                    // 画像取得成功したか否かでイベントリスナーを分ける
                    .into(
                            imgView,
                            new ArticlePreviewImageCallback(holder, imgView)
                    );

        } else {
            // The image view is hidden when the page had no image, so no picture from an earlier
            // bind stays visible.
            holder.articleImageView.setVisibility(View.GONE);
        }
        // URLが取得できた場合の表示イベント
        holder.articleLayout.setOnClickListener(null);
        holder.articleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                holder.roomLogic.showMessage(url);
            }
        });

        // URLビューの高さを算出して、リストの高さを補正
        // 高さを算出
        holder.articleLayout.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        // The card is measured without limits to get its natural height, and a height of zero is
        // not reported. heightCallback must be a ChatListAdapter, or the cast throws.
        int height = holder.articleLayout.getMeasuredHeight();
        if (height > 0) {
            // リストの高さを補正
            ((ChatListAdapter) holder.heightCallback).replaceAt(height, data);
        }
    }
}
