/*
 * Binds a text chat log entry: it shows the post text, or a grey status message while the entry is
 * masked and its content is empty, and sets the font size from the entry's text size. It also
 * shows the source user row and the forwarded count row when the entry has them. If the displayed
 * text contains a URL, a stored link summary for the room and post fills the article card. A new
 * preview is requested through TextCrawler when no summary is stored or the stored one is more
 * than a day old. Tap handling goes to separate listener classes that receive this holder and the
 * entry or URL.
 */
package app.chatlog.viewholder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.SummaryData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.squareup.picasso.Picasso;
import com.leocardz.link.preview.library.TextCrawler;

import app.db.SqliteWrapper;
import app.storage.Log;
import crypto.text.TextUtils2;

import java.io.File;
import androidx.recyclerview.widget.SortedList;

/**
 * テキストを含むログ UI の管理
 */
public class ChatLogRTextItemViewHolder extends ReadStatusViewHolder {

    public TextView textView;
    public LinearLayout articleLayout;
    public ImageView articleImageView;
    public TextView articleTitleView;
    public TextView articleDomainView;
    public TextView articleDescriptionView;
    public LinearLayout sourceLayout;
    public LinearLayout forwardedLayout;

    public final ChatListCallbacks listener;

    public ChatLogRTextItemViewHolder(SortedList<ChatLogData> adapter, RoomLogic roomLogic, ChatListCallbacks listener, View view) {
        super(adapter, roomLogic, view);
        this.listener = listener;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        textView = view.findViewById(R.id.text);
        articleLayout = view.findViewById(R.id.article);
        sourceLayout = view.findViewById(R.id.source_layout);
        forwardedLayout = view.findViewById(R.id.forwarded_layout);
        articleTitleView = view.findViewById(R.id.article_title);
        articleDomainView = view.findViewById(R.id.article_domain);
        articleDescriptionView = view.findViewById(R.id.article_description);
        articleImageView = view.findViewById(R.id.article_img);
    }

    @Override
    public void bindData(ChatLogData data) {
        super.bindData(data);

        // Both are hidden up front, so a recycled row shows them only when this entry turns them
        // back on.
        articleLayout.setVisibility(View.GONE);
        sourceLayout.setVisibility(View.GONE);

        String text = data.getPostContent();
        // The placeholder is used only for a masked entry with empty content; a masked entry that
        // has text shows that text in black.
        boolean complementing = data.isMask() && text.isEmpty();
        if (complementing) {
            // Ordinal 2 gives the connecting message, 4 the failure message, and any other ordinal
            // the try-connecting message.
            switch (data.getCompletionState().ordinal()) {
                case 2:
                {
                    text = textView.getResources().getString(R.string.complementing_connecting);
                }
                break;

                case 4:
                {
                    text = textView.getResources().getString(R.string.complementing_mask_failure);
                }
                break;

                default:
                {
                    text = textView.getResources().getString(R.string.complementing_mask_try_connecting);
                }
                break;
            }
            textView.setTextColor(textView.getResources().getColor(R.color.gray));
        } else {
            textView.setTextColor(textView.getResources().getColor(R.color.black));
        }

        // The URL search runs on the text that will be displayed, placeholder messages included.
        // Any exception leaves url null, which skips the preview step.
        String url = null;
        try {
            url = TextUtils2.findFirstUrl(text);
        } catch (Exception exception) {
        }

        textView.setText(text);
        int id;
        // Ordinal 1 maps to large, 2 to xlarge, 3 to xxlarge, and everything else to default.
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps them from being scaled a
        // second time.
        switch (RoomLogic.TEXT_SIZE.valueOf(data.getTextSize()).ordinal()) {
            case 1:
                id = R.dimen.chat_log_txt_size_large;
                break;

            case 2:
                id = R.dimen.chat_log_txt_size_xlarge;
                break;

            case 3:
                id = R.dimen.chat_log_txt_size_xxlarge;
                break;

            default:
                id = R.dimen.chat_log_txt_size_default;
                break;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimension(id));

        ImageView sourceIcon = sourceLayout.findViewById(R.id.source_icon);
        sourceIcon.setOnClickListener(null);
        sourceLayout.setOnClickListener(null);
        // Without a positive source id and a non-empty name, the source row stays hidden from the
        // reset above.
        if (data.getSourceUserId() <= 0 || data.getSourceUserName() == null || data.getSourceUserName().isEmpty()) {
        } else {
            TextView sourceNameView = sourceLayout.findViewById(R.id.source_name);
            File iconFile = new File(CommonVariable.getInstance().getUtilPath(data.getSourceUserId()));
            if (iconFile.exists()) {
                loadIconFromFile(sourceIcon, iconFile, data.getSourceUserId(), data.getSourceUserName());
            } else {
                setImageBitmapOnView(sourceIcon, CommonVariable.getInstance().createColorIcon(data.getSourceUserId(), data.getSourceUserName()));
                loadUserIcon(sourceIcon, data.getSourceUserId(), data.getSourceUserName());
            }
            // Only other users' rows get a tap listener; for the main user, both stay cleared.
            if (data.getSourceUserId() != MainUserData.getInstance().userId) {
                sourceLayout.setOnClickListener(null);
                sourceIcon.setOnClickListener(null);
                UserClickListener listener = new UserClickListener(ChatLogRTextItemViewHolder.this, data);
                sourceLayout.setOnClickListener(listener);
                sourceIcon.setOnClickListener(listener);
            }
            sourceNameView.setText(data.getSourceUserName());
            sourceLayout.setVisibility(View.VISIBLE);
        }

        SqliteWrapper dbWrapper = SqliteWrapper.getInstance();
        Context context = forwardedLayout.getContext();
        // A positive count shows the transferred text and attaches a listener; a count of zero or
        // less hides the row and clears its listener.
        int forwardedCount = dbWrapper.getPosterCount(context, data.getRoomId(), data.getPostId());
        if (forwardedCount > 0) {
            TextView forwardedText = forwardedLayout.findViewById(R.id.forwarded_text);
            forwardedText.setText(context.getString(
                    R.string.room_post_transferred, forwardedCount));
            forwardedLayout.setVisibility(View.VISIBLE);
            forwardedLayout.setOnClickListener(new DeleteClickListener(ChatLogRTextItemViewHolder.this, data));
        } else {
            forwardedLayout.setOnClickListener(null);
            forwardedLayout.setVisibility(View.GONE);
        }

        if (url != null) {
            try {
                if (Log.isEnabled()) {
                    Log.warn("ChatLogRTextItemViewHolder", "show url preview: " + url);
                }
                // postId is read from the item view's tag here, while the room id comes from the
                // entry. A tag that cannot be cast to int throws, and the catch below then skips
                // the preview.
                int postId = (int) itemView.getTag();
                long roomId = data.getRoomId();
                SummaryData summaryData = dbWrapper.getSummaryData(articleLayout.getContext(), data.getRoomId(), postId);
                if (summaryData != null) {
                    articleLayout.setVisibility(View.VISIBLE);
                    articleLayout.setOnClickListener(null);
                    articleTitleView.setText(summaryData.getTitle());
                    articleDomainView.setText(summaryData.getUrl());
                    articleDescriptionView.setText(summaryData.getDescription());
                    // The article image is shown only when a file exists at the supply path for
                    // this room and post; otherwise it is hidden.
                    File iconFile = new File(CommonVariable.getInstance().fileStore.getSupplyPath(roomId, postId));
                    if (iconFile.exists()) {
                        articleImageView.setVisibility(View.VISIBLE);
                        ImageView imageView = articleImageView;
                        Picasso.get().load(iconFile).into(imageView, new ArticleImageCallback(this, imageView));
                    } else {
                        articleImageView.setVisibility(View.GONE);
                    }
                    articleLayout.setOnClickListener(new UrlClickListener(this, url));
                }
                // A refresh is due when there is no summary or it was created more than 86,400,000
                // ms (24 hours) ago. For example, a summary created 25 hours ago still fills the
                // card but also triggers a new preview.
                boolean refresh = summaryData == null || (summaryData.getCreatedAt() + 24 * 60 * 60 * 1000 < System.currentTimeMillis());
                if (Log.isEnabled()) {
                    Log.warn("ChatLogRTextItemViewHolder", "show url preview: summaryData== null:" + (summaryData == null) + " refresh:" + (summaryData == null ? "null" : refresh));
                }
                if (refresh) {
                    // The callback receives this holder, the room and post ids and the entry,
                    // which it needs to handle the result.
                    new TextCrawler().makePreview(new LinkPreviewCallback(this, roomId, postId, data), url);
                }
            } catch (Exception exception) {
                // Failures are only printed; the text, source and forwarded rows bound above stay
                // as they are.
                exception.printStackTrace();
            }
        }
    }

}
