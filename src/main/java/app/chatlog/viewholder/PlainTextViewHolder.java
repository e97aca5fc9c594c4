/*
 * Shows an entry's post content unchanged in a single text view, with no parsing or formatting.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.chat.viewholder.ChatLogViewHolder;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.ChatLogData;

/**
 * プレーンテキストの表示を行う ViewHolder
 */
public class PlainTextViewHolder extends ChatLogViewHolder
{
    // プレーンテキストを表示するコンポーネント
    public TextView titleView;

    public PlainTextViewHolder(@NonNull View itemView)
    {
        super(itemView);
    }

    @Override
    public void initViews(@NonNull View parentView)
    {
        this.titleView = (TextView)parentView.findViewById(R.id.section_title);
    }

    @Override
    public void bindData(@NonNull ChatLogData postData)
    {
        // The raw content string is set as it is; each bind replaces the earlier text of a
        // recycled row.
        this.titleView.setText(postData.getPostContent());
    }
}
