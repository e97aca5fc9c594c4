/*
 * Runnable that shows the send error confirmation on the questionnaire activity. Unlike the
 * send-complete task, pressing its button only clears dialog26 and leaves the activity open.
 */
package room.questionnaire;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * Shows the send error dialog.
 */
public class QuestionnaireSendErrorTask implements Runnable {

    public final QuestionnaireActivity activity;

    public QuestionnaireSendErrorTask(QuestionnaireActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        // An open dialog in dialog26, whether the error or the completion one, blocks a new one.
        if (activity.dialog26 != null) {
            return;
        }

        activity.dialog26 = CommonVariable.getInstance().showConfirmDialog(activity,
                R.string.room_send_message_error_title,
                R.string.room_send_message_cancel_error, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the field lets a later failure show the dialog again.
                        activity.dialog26 = null;
                    }
                });
        activity.dialog26.show();
    }

}
