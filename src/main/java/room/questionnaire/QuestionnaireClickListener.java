/*
 * Click listener that sends the questionnaire through QuestionnaireActivity.sendQuestionnaire, the
 * same call QuestionnaireKeyListener makes on an editor Enter.
 */
package room.questionnaire;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;

public class QuestionnaireClickListener implements View.OnClickListener {

    public final QuestionnaireActivity activity;

    public QuestionnaireClickListener(QuestionnaireActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QuestionnaireActivity.sendQuestionnaire(activity);
    }
}
