/*
 * Shows a date header row. Whether the header stays visible depends on the next entry in the
 * shared sorted list that is not deleted: its day is compared with the header's day.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.chat.viewholder.ChatLogViewHolder;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import androidx.recyclerview.widget.SortedList;

/**
 * ヘッダーの日付表示を制御する ViewHolder
 */
public class HeaderViewHolder extends ChatLogViewHolder
{
    // 日付を表示するコンポーネント
    public TextView headerView;

    // チャットログ内のすべてのデータ
    @NonNull public final SortedList<ChatLogData> items;

    public HeaderViewHolder(@NonNull SortedList<ChatLogData> items, @NonNull View itemView)
    {
        super(itemView);
        this.items = items;
    }

    @Override
    public void initViews(@NonNull View parentView)
    {
        this.headerView = (TextView)parentView.findViewById(R.id.section_title);
    }

    @Override
    public void bindData(@NonNull ChatLogData postData)
    {
        String headerText = postData.getHeader();

        this.headerView.setText(headerText);

        boolean showDate;
        // Locking the shared list keeps indexOf and the get calls that follow consistent, the same
        // pattern updateBalloon uses.
        synchronized (this.items)
        {
            int pos = this.items.indexOf(postData);
            // Walks forward from the header. Entries for which checkDelete or isDeleted is true
            // are skipped by continue, which restarts the loop and resets showDate. If get runs
            // past the end it throws IndexOutOfBoundsException, so showDate stays true. Example:
            // header at 3, entry 4 deleted, entry 5 on another day gives showDate true.
            while (true)
            {
                showDate = true;
                try
                {
                    ++pos;
                    ChatLogData nextPostData = this.items.get(pos);
                    if (nextPostData.checkDelete() || nextPostData.isDeleted())
                    {
                        continue;
                    }
                    showDate = RoomLogic.isDifferentDay(postData, nextPostData);
                }
                catch (IndexOutOfBoundsException e)
                {
                    // 次の発言が無い
                }
                break;
            }
        }

        // showDate true hides the header and false shows it; in the example above the header is
        // hidden.
        if (showDate)
        {
            this.headerView.setVisibility(View.GONE);
        }
        else
        {
            this.headerView.setVisibility(View.VISIBLE);
        }
    }
}
