/*
 * Binds a yes/no poll row. The question text comes from the post content, while both tallies are
 * read from the local database for this room and post on every bind, on the calling thread. Two
 * buttons send a vote for the bound post through roomLogic.requestChatLogAction. The row therefore
 * shows the counts as they stood at bind time until it is bound again.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.welvorix.data.IdRange;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import androidx.recyclerview.widget.SortedList;

/**
 * Poll row with yes/no counts and vote buttons.
 */
public class ChatLogLQuestionnaireItemViewHolder extends ChatLogViewHolder {

    public LinearLayout questionnaireLayout;
    public TextView messageView;
    public TextView yesCountView;
    public TextView noCountView;
    public Button yesButton;
    public Button noButton;

    public ChatLogLQuestionnaireItemViewHolder(
            SortedList<ChatLogData> dataSource,
            RoomLogic roomLogic,
            View view
    ) {
        super(dataSource, roomLogic, view);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        // View lookups happen once per holder; bindData relies on all six views being present in
        // the poll layout.
        questionnaireLayout = (LinearLayout) view.findViewById(R.id.questionnaire);
        messageView = (TextView) view.findViewById(R.id.questionnaire_message);
        yesCountView = (TextView) view.findViewById(R.id.yes_count);
        noCountView = (TextView) view.findViewById(R.id.no_count);
        yesButton = (Button) view.findViewById(R.id.yes_button);
        noButton = (Button) view.findViewById(R.id.no_button);
    }

    @Override
    public void bindData(ChatLogData data) {
        super.bindData(data);

        // Captured as a final so each button sends the vote for the post bound now, not a later
        // one.
        final int postId = data.getPostId();
        // Only the question text is taken from the post content; the tallies shown below come from
        // the database instead.
        String message = AppUtils.parseQuestionMessage(data.getPostContent());
        messageView.setText(message);

        // The returned range carries the two counts: start is shown as yes, end as no.
        IdRange count = SqliteWrapper.getInstance().getReplyCounts(
                questionnaireLayout.getContext(),
                data.getRoomId(), data.getPostId(), 0L);
        // A null result shows 0 for both counts.
        yesCountView.setText(AppUtils.newBuilderWith("").append(count == null ? 0L : count.start).toString());
        // Each count is turned into text through AppUtils.newBuilderWith; for example, a range
        // with start 3 and end 5 shows 3 next to yes and 5 next to no.
        noCountView.setText(AppUtils.newBuilderWith("").append(count == null ? 0L : count.end).toString());
        // Both listeners are replaced on every bind, so a recycled row never sends a vote for the
        // poll it showed before.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true sends a yes vote, false (below) a no vote.
                roomLogic.requestChatLogAction(postId, true);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomLogic.requestChatLogAction(postId, false);
            }
        });
    }
}
