package app.welvorix.callback;

import app.util.AppUtils;
import app.callback.RoomListener;
import app.model.PrepareListener;
import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class FileMoveSendTask implements Runnable {

	public final WelvorixLogic owner;
	
	public final ChatLogData chatLog;
	
	public final long fileId;
	
	public final String fileName;
	
	public final long targetId;
	
	public final PrepareListener callback;

	public FileMoveSendTask(WelvorixLogic owner, ChatLogData chatLog,
			long fileId, String fileName, long targetId, PrepareListener callback) {
		this.owner = owner;
		this.chatLog = chatLog;
		this.fileId = fileId;
		this.fileName = fileName;
		this.targetId = targetId;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			// With a null chat log nothing is moved or sent, but onFinish still runs after the try
			// block.
			if(chatLog != null){
				RoomLogic roomLogic = owner.getCurrentRoomLogic();
				if(roomLogic != null){
					RoomListener roomListener = roomLogic.roomListener;
					if(roomListener != null){
						roomListener.writeTodoFile(chatLog.getRoomId(), fileId);
					}
				}
				
				// The key is "<userId>_<fileId>"; for example, user "42" and file 7 give "42_7",
				// and this key names the temporary file under the room's time path.
				String key = String.format("%s_%s", MainUserData.getInstance().userId, fileId);
				String oldPath = CommonVariable.getInstance().getTimePath(chatLog.getRoomId(), key);
				String newPath = CommonVariable.getInstance().getParamPath(chatLog.getRoomId(), chatLog.getPostId(), fileName);
				// A false result from fileMove becomes an exception, so the native send is skipped
				// and onPrepared is called instead of onFinish.
				if(!PlatformWrapper.fileMove(oldPath, newPath)){
					throw new Exception();
				}
				AppUtils.welvorixNative.sendPacketFileWelvorix(owner.welvorixHandle, targetId, chatLog.toJSON().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// on failure only the failure callback runs, onFinish is not called
			if(this.callback != null){
				this.callback.onPrepared();
			}
			return;
		} catch (Throwable t) {
			if(this.callback != null){
				this.callback.onFinish();
			}
			throw t;
		}
		if(this.callback != null){
			this.callback.onFinish();
		}
	}
}
