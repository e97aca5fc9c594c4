/*
 * Runnable that shows the shared progress dialog on the questionnaire activity, unless that
 * activity is already finishing.
 */
package room.questionnaire;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class QuestionnaireDismissTask implements Runnable {

    public final QuestionnaireActivity activity;

    public QuestionnaireDismissTask(QuestionnaireActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        // The dialog comes from the CommonVariable singleton; this task only opens it.
        CommonVariable.getInstance().showProgressDialog(activity);
    }

}
