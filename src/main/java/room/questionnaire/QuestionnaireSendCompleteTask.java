/*
 * Runnable run after a questionnaire is sent. It unregisters the activity, then shows a one-button
 * confirmation whose button clears dialog26 and finishes the activity. dialog26 is the same field
 * QuestionnaireSendErrorTask uses, so at most one of the two dialogs is open at a time.
 */
package room.questionnaire;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * Shows the send completed dialog; closing it finishes the activity.
 */
public class QuestionnaireSendCompleteTask implements Runnable {

    public final QuestionnaireActivity activity;

    public QuestionnaireSendCompleteTask(QuestionnaireActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Unregistering comes before the finishing check, so it happens even when no dialog is
        // shown.
        QuestionnaireActivity.unregisterActivity(activity);
        if (activity.isFinishing()) {
            return;
        }
        if (activity.dialog26 != null) {
            return;
        }

        activity.dialog26 = CommonVariable.getInstance().showConfirmDialog(activity,
                R.string.room_send_message_send_complete_title,
                R.string.room_send_message_send_complete_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared before finish, so the dialog26 guard no longer blocks later
                        // dialogs.
                        activity.dialog26 = null;
                        activity.finish();
                    }
                });
        activity.dialog26.show();
    }

}
