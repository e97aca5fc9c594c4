package app.chatlog.viewholder;

import android.view.View;

/**
 * Handles a tap on a cached article preview by passing its URL to the room logic.
 */
public class UrlClickListener2 implements View.OnClickListener {

    public final TextViewHolder holder;
    public final String url;

    public UrlClickListener2(TextViewHolder holder, String url) {
        this.holder = holder;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        holder.roomLogic.showMessage(url);
    }
}
