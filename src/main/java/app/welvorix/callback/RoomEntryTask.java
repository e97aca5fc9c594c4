/*
 * Timer task that reads the room ids from its RoomLogic and, when the network room id is valid,
 * posts a RoomEntrySender for it to the WelvorixLogic singleton.
 */
package app.welvorix.callback;

import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.TimerTask;

/**
 * Entry処理を遅延処理する為のRunnable実装クラス
 */
public class RoomEntryTask extends TimerTask {
	
	public final RoomLogic roomLogic;
	
	public RoomEntryTask(RoomLogic roomLogic) {
		this.roomLogic = roomLogic;
	}

	@Override
	public void run() {
		WelvorixLogic welvorix = WelvorixLogic.getInstance();
		long roomId = roomLogic.getRoomId();
		long netId = roomLogic.getNetworkRoomId();

		// A negative netId sends no entry; the room id and netId are only logged.
		if (netId < 0L) {
			if (Log.isEnabled()) {
				AppUtils.logBuilderLong(AppUtils.newBuilderLongStr("in sendRoomEntryPacket(): netId is invalid. roomId=", roomId, " netId="), netId, "WelvorixLogic");
			}
		} else {
			welvorix.post(new RoomEntrySender(welvorix, netId));
		}
	}
}
