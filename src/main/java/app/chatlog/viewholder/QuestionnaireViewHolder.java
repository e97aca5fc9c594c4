/*
 * Shows a yes/no questionnaire post. After the superclass binds the row, the question text is
 * parsed from the post content and the yes and no counts are read from SQLite for this room and
 * post. The two buttons send this post's answer through the room logic.
 */
package app.chatlog.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.db.SqliteWrapper;
import app.welvorix.data.IdRange;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import androidx.recyclerview.widget.SortedList;

/**
 * アンケート質問の表示を行う ViewHolder
 */
public class QuestionnaireViewHolder extends ReadStatusViewHolder
{
    public LinearLayout questionnaireLayout;
    // アンケート質問メッセージを表示するコンポーネント
    public TextView questionMessageView;
    // アンケートはいの回答数を表示するコンポーネント
    public TextView yesCountView;
    // アンケートいいえの回答数を表示するコンポーネント
    public TextView noCountView;
    // アンケートはい回答ボタン
    public Button yesButton;
    // アンケートいいえ回答ボタン
    public Button noButton;

    public QuestionnaireViewHolder(@NonNull SortedList<ChatLogData> items, @NonNull RoomLogic roomLogic, @NonNull View itemView)
    {
        super(items, roomLogic, itemView);
    }

    @Override
    public void initViews(@NonNull View parentView)
    {
        super.initViews(parentView);

        this.questionnaireLayout = (LinearLayout)parentView.findViewById(R.id.questionnaire);

        this.questionMessageView = (TextView)parentView.findViewById(R.id.questionnaire_message);

        this.yesCountView = (TextView)parentView.findViewById(R.id.yes_count);

        this.noCountView = (TextView)parentView.findViewById(R.id.no_count);

        this.yesButton = (Button)parentView.findViewById(R.id.yes_button);
        this.noButton = (Button)parentView.findViewById(R.id.no_button);
    }

    @Override
    public void bindData(@NonNull ChatLogData postData)
    {
        super.bindData(postData);

        String questionMessage = AppUtils.parseQuestionMessage(postData.getPostContent());
        this.questionMessageView.setText(questionMessage);

        // The returned IdRange carries the yes count in start and the no count in end.
        IdRange answerCounts = SqliteWrapper.getInstance().getReplyCounts(this.questionnaireLayout.getContext(),
                postData.getRoomId(), postData.getPostId(), 0L);
        // A null result shows 0 for both counts. Example: start 3 and end 1 display "3" and "1".
        this.yesCountView.setText(new StringBuilder("").append(answerCounts == null ? 0L : answerCounts.start).toString());
        this.noCountView.setText(new StringBuilder("").append(answerCounts == null ? 0L : answerCounts.end).toString());

        // postId is final so each button reports the post from this bind; the next bind replaces
        // both listeners.
        final int postId = postData.getPostId();

        this.yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // true sends a yes answer and false, from the other button, sends a no answer.
                roomLogic.requestChatLogAction(postId, true);
            }
        });

        this.noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                roomLogic.requestChatLogAction(postId, false);
            }
        });
    }
}
