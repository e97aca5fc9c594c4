/*
 * Shows a one-line status message for a completion-state entry. The text is one of three string
 * resources chosen by the entry's completion state, with the post id in front in debug builds.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.chat.viewholder.ChatLogViewHolder;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.ChatLogData;

/**
 * 補完状態メッセージの表示を行う ViewHolder
 */
public class CompletionStateViewHolder extends ChatLogViewHolder
{
    // 補完状態メッセージを表示するコンポーネント
    public TextView titleView;

    public CompletionStateViewHolder(@NonNull View itemView)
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
        String message;
        // The text is chosen by enum ordinal, so it depends on the order in which the state
        // constants are declared. Ordinal 2 gives the connecting text, 4 the failure text, and any
        // other ordinal the try-connecting text. Reordering the constants changes which text
        // appears.
        switch (postData.getCompletionState().ordinal())
        {
            case 2:
                message = this.titleView.getResources().getString(R.string.complementing_connecting);
                break;

            case 4:
                message = this.titleView.getResources().getString(R.string.complementing_failure);
                break;

            default:
                message = this.titleView.getResources().getString(R.string.complementing_try_connecting);
                break;
        }

        if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG)
        {
            message = postData.getPostId()+":"+ message;
        }

        this.titleView.setText(message);
    }
}
