/*
 * SignalX whose onFailure hands QuestionnaireSendErrorTask to runOnUiThread, so the error dialog
 * is built on the UI thread, whatever thread reports the failure.
 */
package room.questionnaire;

import app.model.SignalX;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;

/**
 * Shows the send error dialog on the UI thread.
 */
public class QuestionnaireUiCallback implements SignalX {

    public final QuestionnaireActivity activity;

    public QuestionnaireUiCallback(QuestionnaireActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure() {
        this.activity.runOnUiThread(new QuestionnaireSendErrorTask(activity));
    }
}
