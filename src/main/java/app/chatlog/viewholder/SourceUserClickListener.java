/*
 * Click handler for the forwarded-from area. It logs the source user id when logging is on and
 * asks the holder's room logic for that user's info.
 */
package app.chatlog.viewholder;

import android.view.View;

import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.core.data.ChatLogData;

public class SourceUserClickListener implements View.OnClickListener {

    public final TextViewHolder holder;
    public final ChatLogData data;

    public SourceUserClickListener(TextViewHolder holder, ChatLogData data) {
        this.holder = holder;
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        if (Log.isEnabled()) {
            Log.warn("ChatLogLTextItemViewHolder",
                    AppUtils.newBuilderWith("OnClick: ").append(data.getSourceUserId()).toString());
        }
        holder.roomLogic.requestUserInfo(data.getSourceUserId());
    }
}
