/*
 * Listener for sending one questionnaire answer, holding the answer id, room id and answer value.
 * When a chat log arrives, work is posted to the WelvorixLogic: the current room window is told
 * the answer, then the chat log JSON is sent through the native packet call with the logic's
 * handle. onResumed and onBegin instead push the answer to the current room through onCastUpdate,
 * and onPaused does nothing.
 */
package app.welvorix.callback;

import app.model.ChatListener;
import app.util.AppUtils;
import app.storage.Log;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class QuestionnaireAnswerSendCallback implements ChatListener {

	public final WelvorixLogic logic;
	public final long answerId;
	public final long roomId;
	public final int answer;

	public QuestionnaireAnswerSendCallback(WelvorixLogic logic, long answerId, long roomId, int answer) {
		this.logic = logic;
		this.answerId = answerId;
		this.roomId = roomId;
		this.answer = answer;
	}

	@Override
	public void onChatLog(final ChatLogData chatLog, long welvorixId, long chatId) {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendQuestionnaireAnswerPacket onSuccess");
		}
		
		logic.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (Log.isEnabled()) {
						Log.info("WelvorixLogic", "sendQuestionnaireAnswer:" + answerId);
					}
					
					RoomLogic roomLogic = logic.getCurrentRoomLogic();
		
					// The window hears the answer only when a current room exists, it has a
					// window, and its id equals the stored roomId; otherwise this step is skipped.
					if (roomLogic != null) {
						if (roomLogic.roomWindow != null) {
							if (roomId == roomLogic.getRoomId()) {
								roomLogic.roomWindow.onQuestionnaireAnswered(answer);
							}
						}
					}
					
					if (chatLog != null) {
						AppUtils.welvorixNative.sendPacketQuestionnaireAnswerWelvorix(logic.welvorixHandle, answerId, chatLog.toJSON().toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}});
	}

	@Override
	public void onPaused() {
	}

	@Override
	public void onResumed() {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendQuestionnaireAnswerPacket onFailure");
		}
		
		RoomLogic roomLogic = logic.getCurrentRoomLogic();

		if (roomLogic != null) {
			roomLogic.onCastUpdate(roomId, answer);
		}
	}

	@Override
	public void onBegin() {
		if (Log.isEnabled()) {
			Log.log("WelvorixLogic", "sendQuestionnaireAnswerPacket onThrowable");
		}
		
		RoomLogic roomLogic = logic.getCurrentRoomLogic();

		if (roomLogic != null) {
			roomLogic.onCastUpdate(roomId, answer);
		}
	}
}
