/*
 * Callback for sending a questionnaire with a question id. On a chat log, a Runnable is posted to
 * the WelvorixLogic that first queues QuestionnaireSendCompleteTask on the questionnaire
 * activity's UI thread and then sends the chat log JSON through the native questionnaire packet
 * call.
 */
package app.welvorix.callback;

import app.model.ChatListener;
import app.model.SignalX;
import app.util.AppUtils;
import app.storage.Log;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;
import com.veldevo.welvorix.core.data.ChatLogData;
import room.questionnaire.QuestionnaireSendCompleteTask;
import room.questionnaire.QuestionnaireUiCallback;

/**
 * Listener for a questionnaire send. A chat log result forwards the questionnaire to the welvorix
 * connection; every other callback reports a failed send to the view, if one was given.
 */
public class QuestionnaireSendCallback implements ChatListener {

	public final WelvorixLogic logic;
	/**
	 * May be null; when set it must be a QuestionnaireUiCallback, since every use casts it to that
	 * type.
	 */
	public final SignalX view;
	public final long questionId;

	public QuestionnaireSendCallback(WelvorixLogic logic, SignalX view, long questionId) {
		this.logic = logic;
		this.view = view;
		this.questionId = questionId;
	}

	@Override
	public void onChatLog(final ChatLogData chatLog, long welvorixId, long chatId) {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendQuestionnairePacket onSuccess");
		}
		
		logic.post(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					// The completion task is queued before the packet send and whatever its
					// outcome.
					QuestionnaireActivity activity = ((QuestionnaireUiCallback) view).activity;
					activity.runOnUiThread(new QuestionnaireSendCompleteTask(activity));
				}
				
				try {
					if (chatLog != null) {
						AppUtils.welvorixNative.sendPacketQuestionnaireWelvorix(logic.welvorixHandle, questionId, chatLog.toJSON().toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}});
	}

	@Override
	public void onPaused() {
		if (view != null) {
			((QuestionnaireUiCallback) view).onFailure();
		}
	}

	@Override
	public void onResumed() {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendQuestionnairePacket onFailure");
		}
		
		if (view != null) {
			((QuestionnaireUiCallback) view).onFailure();
		}
	}

	@Override
	public void onBegin() {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendQuestionnairePacket onThrowable");
		}
		
		if (view != null) {
			((QuestionnaireUiCallback) view).onFailure();
		}
	}
}
