/*
 * Binds a text chat row: the message or a placeholder for masked text awaiting completion, its
 * font size, an optional forwarded-from strip, and a link preview card for the first URL in the
 * text. The card is first filled from the summary and image cached for this room and post. When
 * there is no summary, or it is older than 24 hours, a TextCrawler request starts with an
 * ArticlePreviewCallback. That callback caches the new result and redraws the card if the row
 * still shows the same post. heightCallback is handed on so the row height can be corrected once
 * the card appears.
 */
package app.chatlog.viewholder;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.storage.Log;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.SummaryData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.squareup.picasso.Picasso;
import com.leocardz.link.preview.library.TextCrawler;

import crypto.text.TextUtils2;

import java.io.File;
import androidx.recyclerview.widget.SortedList;

public class TextViewHolder extends ChatLogViewHolder {

    /**
     * Receives the measured article card height; ArticlePreviewCallback casts it to
     * ChatListAdapter.
     */
    public final ChatListCallbacks heightCallback;

    public TextView textView;
    public LinearLayout articleLayout;
    public LinearLayout sourceLayout;
    public TextView articleTitleView;
    public TextView articleDomainView;
    public TextView articleDescriptionView;
    public ImageView articleImageView;

    public TextViewHolder(
            SortedList<ChatLogData> dataSource,
            RoomLogic roomLogic,
            ChatListCallbacks heightCallback,
            View view
    ) {
        super(dataSource, roomLogic, view);
        this.heightCallback = heightCallback;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        textView = (TextView) view.findViewById(R.id.text);
        articleLayout = (LinearLayout) view.findViewById(R.id.article);
        sourceLayout = (LinearLayout) view.findViewById(R.id.source_layout);
        articleTitleView = (TextView) view.findViewById(R.id.article_title);
        articleDomainView = (TextView) view.findViewById(R.id.article_domain);
        articleDescriptionView = (TextView) view.findViewById(R.id.article_description);
        articleImageView = (ImageView) view.findViewById(R.id.article_img);

    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void bindData(ChatLogData data) {
        super.bindData(data);

        // Both optional areas start hidden on every bind because holders are reused. Later steps
        // show them only when this post needs them.
        articleLayout.setVisibility(View.GONE);
        sourceLayout.setVisibility(View.GONE);

        String text = data.getPostContent();

        // 鍵補完状態
        if (data.isMask() && text.isEmpty()) {
            switch (data.getCompletionState()) {
                case SENT_QUERY:
                    text = textView.getResources()
                            .getString(R.string.complementing_connecting);
                    break;
                case FAILURE:
                    text = textView.getResources()
                            .getString(R.string.complementing_mask_failure);
                    break;
                default:
                    text = textView.getResources()
                            .getString(
                                    R.string.complementing_mask_try_connecting);
                    break;
            }
            textView.setTextColor(textView.getResources().getColor(R.color.gray));
        } else {
            textView.setTextColor(textView.getResources().getColor(R.color.black));
        }

        String url = null;
        // The URL is searched in the displayed text, so a placeholder string is searched too. Any
        // exception just leaves url null, and then no preview is shown.
        try {
            url = TextUtils2.findFirstUrl(text);
        } catch (Exception e) {
        }

        textView.setText(text);

        // Any size other than LARGE, XLARGE or XXLARGE uses the default dimension. getDimension
        // returns pixels, hence the PX unit, so the size is not scaled twice.
        int fontSizeKind = R.dimen.chat_log_txt_size_default;
        switch (RoomLogic.TEXT_SIZE.valueOf(data.getTextSize())) {
            case LARGE:
                fontSizeKind = R.dimen.chat_log_txt_size_large;
                break;
            case XLARGE:
                fontSizeKind = R.dimen.chat_log_txt_size_xlarge;
                break;
            case XXLARGE:
                fontSizeKind = R.dimen.chat_log_txt_size_xxlarge;
                break;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimension(fontSizeKind));

        //転送
        ImageView sourceIcon = (ImageView) sourceLayout.findViewById(R.id.source_icon);
        // Listeners are cleared first so a reused row keeps no click handler from an earlier post.
        sourceIcon.setOnClickListener(null);
        sourceLayout.setOnClickListener(null);
        // The strip is shown only with a positive source user id and a non-empty source name.
        if (data.getSourceUserId() > 0 &&
                data.getSourceUserName() != null && !data.getSourceUserName().isEmpty()) {
            TextView sourceName = (TextView) sourceLayout.findViewById(R.id.source_name);

            File file = new File(CommonVariable.getInstance().getUtilPath(data.getSourceUserId()));
            if (file.exists()) {
                loadIconFromFile(sourceIcon, file, data.getSourceUserId(), data.getSourceUserName());
            } else {
                Bitmap icon = CommonVariable.getInstance().createColorIcon(data.getSourceUserId(), data.getSourceUserName());
                setImageBitmapOnView(sourceIcon, icon);
                loadUserIcon(sourceIcon, data.getSourceUserId(), data.getSourceUserName());
            }

            // Tapping the source asks for user info only when the source is someone other than the
            // main user. For the main user's own id, the cleared listeners stay null.
            if (data.getSourceUserId() != MainUserData.getInstance().userId) {
                sourceLayout.setOnClickListener(null);
                sourceIcon.setOnClickListener(null);
                SourceUserClickListener listener = new SourceUserClickListener(this, data);
                sourceLayout.setOnClickListener(listener);
                sourceIcon.setOnClickListener(listener);
            }
            sourceName.setText(data.getSourceUserName());
            sourceLayout.setVisibility(View.VISIBLE);
        }

        /**
         * URLPreviewの表示
         */
        // URLが取得できた場合
        if (url != null) {

            try {
                if (Log.isEnabled()) {
                    Log.warn("ChatLogLTextItemViewHolder", "show url preview: " + url);
                }

                // The item tag holds the post id. It is the key for the cached summary and image,
                // and ArticlePreviewCallback later compares against it to detect reuse.
                int postId = (int) itemView.getTag();
                long roomId = data.getRoomId();

                SummaryData summaryData;

                // Summarize済のデータを探す
                summaryData = SqliteWrapper.getInstance().getSummaryData(
                        articleLayout.getContext(), data.getRoomId(), postId);

                if (summaryData != null) {
                    // さがしたデータを表示
                    articleLayout.setVisibility(View.VISIBLE);
                    articleLayout.setOnClickListener(null);
                    articleTitleView.setText(summaryData.getTitle());
                    articleDomainView.setText(summaryData.getUrl());
                    articleDescriptionView.setText(summaryData.getDescription());

                    // Cacheがあるチャックして、あれば表示
                    File imgFile = new File(CommonVariable.getInstance().fileStore.getSupplyPath(roomId, postId));
                    // This file is the cached preview image for the room and post; without it, the
                    // image view is hidden.
                    if (imgFile.exists()) {
                        articleImageView.setVisibility(View.VISIBLE);
                        ImageView imgView = articleImageView;
                        Picasso.get()
                                .load(imgFile)
                                // 画像取得成功したか否かでイベントリスナーを分ける
                                .into(
                                        imgView,
                                        new ArticlePreviewImageCallback(this, imgView)
                                );
                    } else {
                        articleImageView.setVisibility(View.GONE);
                    }
                    // URLが取得できた場合の表示イベント
                    articleLayout.setOnClickListener(new ArticlePreviewClickListener(this, url));
                }

                if (Log.isEnabled()) {
                    Log.warn("ChatLogLTextItemViewHolder", "show url preview: summaryData== null:"
                            + (summaryData == null) + " refresh:" + (summaryData == null ?
                            "null" : (summaryData.getCreatedAt() + 86400000L < System.currentTimeMillis())));

                }

                // 86400000 ms is 24 hours, so a summary created at T is fetched again once now
                // exceeds T plus 86400000. For example, one created at 1,000 is fetched again at
                // 86,401,001. A stale summary stays on screen until the new crawl result arrives.
                if (summaryData == null ||
                        summaryData.getCreatedAt() + 86400000L < System.currentTimeMillis()) {
                    // 期限切れもしくはデータが無ければ、URLのPreview取得依頼
                    com.leocardz.link.preview.library.LinkPreviewCallback listener = new ArticlePreviewCallback(
                            this, roomId, postId, data);
                    TextCrawler linkPrevUtil = new TextCrawler();
                    linkPrevUtil.makePreview(listener, url);
                }
            } catch (Exception e) {
                // Any failure here, such as a missing tag, only skips the preview; the text part
                // of the row is already bound.
                e.printStackTrace();
            }
        }
    }
}
