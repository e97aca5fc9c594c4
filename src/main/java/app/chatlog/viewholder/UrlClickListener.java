/*
 * Click listener that passes the URL it was built with to the room logic's showMessage, reached
 * through the holder's roomLogic field.
 */
package app.chatlog.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * ハイパーリンクの動作を設定する
 */
public class UrlClickListener implements View.OnClickListener
{
    @NonNull public final ChatLogRTextItemViewHolder holder;
    @NonNull public final String url;

    public UrlClickListener(@NonNull ChatLogRTextItemViewHolder holder, @NonNull String url)
    {
        this.holder = holder;
        this.url = url;
    }

    @Override
    public void onClick(View v)
    {
        this.holder.roomLogic.showMessage(this.url);
    }
}
