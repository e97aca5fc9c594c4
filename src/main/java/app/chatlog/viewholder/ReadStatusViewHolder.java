/*
 * Adds a status icon to chat rows. After the base holder binds the entry, the mark view shows a
 * white-tinted read icon, a not-sent icon, or nothing. The mark view is looked up in initViews,
 * and the RoomLogic passed in decides whether read marks apply.
 */
package app.chatlog.viewholder;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.SortedList;

public class ReadStatusViewHolder extends ChatLogItemViewHolderBase {
    public ImageView markView;
    public final RoomLogic roomLogic;

    public ReadStatusViewHolder(SortedList<ChatLogData> chatLogs, RoomLogic roomLogic, View itemView) {
        super(chatLogs, itemView);
        this.roomLogic = roomLogic;
    }

    @Override
    public void initViews(View v) {
        super.initViews(v);
        this.markView = v.findViewById(R.id.mark);
    }

    @Override
    public void bindData(ChatLogData chatLog) {
        super.bindData(chatLog);
        // Layouts that have no mark view skip the icon entirely.
        if (markView != null) {

            // Clearing the icon first keeps a recycled view from showing the previous entry's
            // icon.
            markView.setImageDrawable(null);

            // The read check comes first: in a private room, any entry whose updatedAt differs
            // from createdAt shows the read icon, even if its postId is a send-failure marker.
            if (roomLogic.isPrivateRoom()
                    && chatLog.getUpdatedAt() != chatLog.getCreatedAt()) {
                final Drawable drawable = markView.getContext().getDrawable(R.drawable.room_was_read);
                drawable.setColorFilter(ContextCompat.getColor(markView.getContext().getApplicationContext(), R.color.text_white), PorterDuff.Mode.SRC_ATOP);
                markView.setImageDrawable(drawable);

                markView.setVisibility(View.VISIBLE);
            } else if (chatLog.getPostId() == ChatLogData.POST_ID_SEND_FAILED || chatLog.getPostId() == ChatLogData.POST_ID_SEND_FAILED_NG) {
                final Drawable drawable = markView.getContext().getDrawable(R.drawable.room_not_sent);
                drawable.setColorFilter(ContextCompat.getColor(markView.getContext().getApplicationContext(), R.color.text_white), PorterDuff.Mode.SRC_ATOP);
                markView.setImageDrawable(drawable);
                markView.setVisibility(View.VISIBLE);
            } else {
                markView.setVisibility(View.GONE);
            }
        }
    }

}
