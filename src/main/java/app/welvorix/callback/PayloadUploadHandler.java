/*
 * Handles the reply to a room image upload by URL-decoding and parsing the JSON reply. When the
 * "ret" flag is zero, it saves the payload through the room listener under roomId and roomKey.
 * Errors are logged and handed to the version-check manager, and transport failures are only
 * printed.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class PayloadUploadHandler implements ResultCallback {

	public final RoomLogic roomLogic;
	
	public final long roomId; 
	
	public final String roomKey; 
	
	/**
	 * These bytes are kept from construction and written locally only after the server accepts
	 * them.
	 */
	public final byte[] payload; 
	
	public PayloadUploadHandler(RoomLogic logic, long roomId, String roomKey, byte[] payload) {
		this.roomLogic = logic;
		this.roomId = roomId;
		this.roomKey = roomKey;
		this.payload = payload;
	}

	@Override
	public void onSuccess(String data) throws Exception {
		data = URLDecoder.decode(data, "UTF-8");
		
		JSONObject obj = new JSONObject(data);
		
		ResultData result = ResultData.fromJSON(obj
				.getJSONObject("ret"));
		boolean hasError = result.getFlag() != 0;
		
		if (!hasError) {
			
			// The local copy is written only on server success, so a rejected upload leaves
			// nothing saved by this class.
			roomLogic.roomListener.saveImageFile(roomId, roomKey, payload);
			
		} else {

			if (Log.isEnabled()) {
				AppUtils.logResult(result,
						AppUtils.newBuilderWith("error_code:"), ", message:",
						"RoomLogic");
			}

			// The return value is not used, and no other error handling follows.
			VersionCheckListenerManager.handleVersionResponse(result.getError_code(), obj);
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
	}

}
