/*
 * Click listener for the poster area of a text row. It asks the room logic for the post's source
 * user, logging that id first when logging is enabled.
 */
package app.chatlog.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import app.storage.Log;

import com.veldevo.welvorix.core.data.ChatLogData;

/**
 * 発言ユーザ部分をタップした際の動作を設定する
 */
public class UserClickListener implements View.OnClickListener
{
    @NonNull public final ChatLogRTextItemViewHolder holder;
    @NonNull public final ChatLogData postData;

    public UserClickListener(@NonNull ChatLogRTextItemViewHolder holder, @NonNull ChatLogData postData)
    {
        this.holder = holder;
        this.postData = postData;
    }

    @Override
    public void onClick(View v)
    {
        if (Log.isEnabled())
        {
            Log.warn("ChatLogRTextItemViewHolder", new StringBuilder("OnClick: ").append(postData.getSourceUserId()).toString());
        }
        // The user requested is the one from getSourceUserId, not getPostBy.
        this.holder.roomLogic.requestUserInfo(this.postData.getSourceUserId());
    }
}
