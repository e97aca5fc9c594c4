/*
 * Click listener that passes the post it was built with to the room logic's onPostNotify, reached
 * through the holder's roomLogic field.
 */
package app.chatlog.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.veldevo.welvorix.core.data.ChatLogData;

/**
 * 発言をクリックした時の動作を設定する
 */
public class DeleteClickListener implements View.OnClickListener
{
    @NonNull public final ChatLogRTextItemViewHolder holder;
    @NonNull public final ChatLogData postData;

    public DeleteClickListener(@NonNull ChatLogRTextItemViewHolder holder, @NonNull ChatLogData postData)
    {
        this.holder = holder;
        this.postData = postData;
    }

    @Override
    public void onClick(View v)
    {
        // The post is fixed at construction, so this listener keeps pointing at the post it was
        // created for.
        this.holder.roomLogic.onPostNotify(postData);
    }
}
