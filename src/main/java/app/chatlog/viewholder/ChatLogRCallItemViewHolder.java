/*
 * Binds a call-history row. On top of whatever the ReadStatusViewHolder parent binds, it shows one
 * fixed localized label, R.string.call_call_history, and ignores the post content, so every call
 * row reads the same.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.TextView;

import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.android.R;
import androidx.recyclerview.widget.SortedList;

/**
 * Call history row showing a fixed label.
 */
public class ChatLogRCallItemViewHolder extends ReadStatusViewHolder {

    public TextView textView;

    public ChatLogRCallItemViewHolder(
            SortedList<ChatLogData> dataSource,
            RoomLogic roomLogic,
            View view
    ) {
        super(dataSource, roomLogic, view);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        textView = (TextView) view.findViewById(R.id.text);
    }

    @Override
    public void bindData(ChatLogData data) {
        super.bindData(data);

        // The string is resolved from the view's context on each bind rather than once in
        // initViews.
        textView.setText(textView.getContext().getString(com.veldevo.welvorix.android.R.string.call_call_history));
    }
}
