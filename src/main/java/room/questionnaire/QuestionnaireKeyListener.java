/*
 * Key listener that sends the questionnaire when an editor action delivers Enter.
 */
package room.questionnaire;

import android.view.KeyEvent;
import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;

public class QuestionnaireKeyListener implements View.OnKeyListener {

    public final QuestionnaireActivity activity;

    public QuestionnaireKeyListener(QuestionnaireActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only a key-down Enter with FLAG_EDITOR_ACTION set sends. Key-up events and plain
            // Enter presses fall through to return false, so other handlers still see them.
            if (keyCode == KeyEvent.KEYCODE_ENTER && (event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0) {
                QuestionnaireActivity.sendQuestionnaire(activity);
                // Returning true consumes the event, so no default Enter handling follows.
                return true;
            }
        }
        return false;
    }

}
