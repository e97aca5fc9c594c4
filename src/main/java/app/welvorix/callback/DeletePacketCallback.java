/*
 * Receives the outcome of a chat message delete and forwards it to the current room's
 * RoomListener. onChatLog counts as success: it removes the log, reports completion for messageId
 * and passes the delete to the native layer for targetId. onResumed and onBegin both report
 * onDeletePacketFailed for messageId, and onPaused does nothing.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.callback.RoomListener;
import app.model.ChatListener;
import app.storage.Log;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class DeletePacketCallback implements ChatListener {

	public final WelvorixLogic welvorixLogic;

	/**
	 * This id is the one reported to the room listener, on both completion and failure.
	 */
	public final long messageId;
	
	/**
	 * This id is passed only to the native delete send.
	 */
	public final long targetId;

	public DeletePacketCallback(WelvorixLogic logic, long messageId, long targetId) {
		this.welvorixLogic = logic;
		this.messageId = messageId;
		this.targetId = targetId;
	}
	
	@Override
	public void onChatLog(final ChatLogData chatLog, long postId, long nextPageId) {
		if(Log.isEnabled()){
			Log.log("WelvorixLogic", "sendPacketDeletePacket onSuccess");
		}
		// The success work is posted to welvorixLogic instead of running on the calling thread.
		welvorixLogic.post(new Runnable() {
			@Override
			public void run() {
				try{
					// A null chat log does nothing at all, so neither completion nor failure
					// reaches the listener.
					if(chatLog != null){
						RoomLogic roomLogic = welvorixLogic.getCurrentRoomLogic();
						if(roomLogic != null){
							RoomListener roomListener = roomLogic.roomListener;
							if(roomListener != null){
								roomListener.deleteChatLog(chatLog);
								roomListener.onDeletePacketCompleted(messageId);
							}
						}
						// The native send sits outside the room and listener null checks, so it
						// still runs when no room is open; it takes the chat log serialized as
						// JSON text.
						AppUtils.welvorixNative.sendPacketDeleteWelvorix(welvorixLogic.welvorixHandle, targetId, chatLog.toJSON().toString());
					}
				}catch(Exception e){
					// Exceptions are printed and swallowed, so a native send that throws after
					// completion was reported does not turn into a failure call.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onResumed() {
		if(Log.isEnabled()){
			Log.log("WelvorixLogic", "sendPacketDeletePacket onFailure");
		}
		
		// This failure report runs on the calling thread and is not posted like the success work.
		RoomLogic roomLogic = welvorixLogic.getCurrentRoomLogic();
		if(roomLogic != null){
			RoomListener roomListener = roomLogic.roomListener;
			if(roomListener != null){
				roomListener.onDeletePacketFailed(messageId);
			}
		}
	}

	@Override
	public void onBegin() {
		if(Log.isEnabled()){
			Log.log("WelvorixLogic", "sendPacketDeletePacket onThrowable");
		}
		
		RoomLogic roomLogic = welvorixLogic.getCurrentRoomLogic();
		if(roomLogic != null){
			RoomListener roomListener = roomLogic.roomListener;
			if(roomListener != null){
				roomListener.onDeletePacketFailed(messageId);
			}
		}
	}

	@Override
	public void onPaused() {
		
	}
}
