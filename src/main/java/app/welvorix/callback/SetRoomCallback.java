/*
 * Handles the server reply to setting the current room's client type. On success it records BEAST
 * as the client type, stores BEAST's index as the position of the room's database record, and then
 * notifies the room window. Errors not consumed by the version handler, and transport failures,
 * show CONNECT_ERROR.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;

public class SetRoomCallback implements ResultCallback {
    private final RoomLogic logic;
    public SetRoomCallback(RoomLogic c) {
        this.logic = c;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        // There is no null check on the response; a null input goes to URLDecoder unchanged.
        String jsonStr = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(jsonStr);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            // The client state is updated before the database record, so onRoomDataUpdated and
            // onHostStateChanged both see the new type.
            this.logic.clientStates.setClientType(this.logic.getRoomId(), SettingRoomLogic.CLIENT_TYPE.BEAST);
            DetailRoomData room = this.logic.roomWindow.getRoomDataFromDb(this.logic.getRoomId());
            room.setPosition(SettingRoomLogic.CLIENT_TYPE.BEAST.getIndex());
            this.logic.roomWindow.onRoomDataUpdated(room);
            // Called after onRoomDataUpdated so the host-state refresh runs against the updated
            // room record.
            this.logic.roomWindow.onHostStateChanged();
        } else {
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                this.logic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        this.logic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
    }
}
