/*
 * Click handler for one article preview: the URL is fixed when the listener is made, and every tap
 * passes that same URL to the holder's roomLogic.showMessage.
 */
package app.chatlog.viewholder;

import android.view.View;

/**
 * Handles a tap on a cached article preview by passing its URL to the room logic.
 */
public class ArticlePreviewClickListener implements View.OnClickListener {

    public final TextViewHolder holder;
    public final String url;

    public ArticlePreviewClickListener(TextViewHolder holder, String url) {
        this.holder = holder;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        holder.roomLogic.showMessage(url);
    }
}
