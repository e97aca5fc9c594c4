/*
 * Row view holder for call-history entries: after the superclass binds the row, it sets the text
 * view to one localized string.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;


import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.android.R;
import androidx.recyclerview.widget.SortedList;

/**
 * 通話履歴の表示を行う ViewHolder
 */
public class CallHistoryViewHolder extends ChatLogViewHolder
{
    public TextView callHistoryText;

    public CallHistoryViewHolder(@NonNull SortedList<ChatLogData> items, @NonNull RoomLogic roomLogic, @NonNull View itemView)
    {
        super(items, roomLogic, itemView);
    }

    @Override
    public void initViews(@NonNull View parentView)
    {
        super.initViews(parentView);

        // If the layout has no R.id.text, findViewById returns null and the setText in bindData
        // throws.
        this.callHistoryText = (TextView)parentView.findViewById(R.id.text);
    }

    @Override
    public void bindData(@NonNull ChatLogData logData)
    {
        super.bindData(logData);

        // Every entry gets the same string resource; no field of logData is read here.
        callHistoryText.setText(callHistoryText.getContext().getString(com.veldevo.welvorix.android.R.string.call_call_history));
    }
}
