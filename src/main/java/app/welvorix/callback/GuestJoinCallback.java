/*
 * Handles the server reply to a guest join request for the room a RoomLogic currently holds. On a
 * 0 flag the room's client type is set to guest, the room record is reloaded from the database,
 * and its position is set to the guest type's index. The window is then told of the update.
 * Otherwise the version check is tried and a connect error is shown.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

/** ゲストユーザー取得レスポンス */
public class GuestJoinCallback implements ResultCallback {

    public final RoomLogic roomLogic;

    public GuestJoinCallback(RoomLogic roomLogic) {
        this.roomLogic = roomLogic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        // There is no null check before decoding, so the response must be non-null.
        String urlDecoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(urlDecoded);

        JSONObject ret = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(ret);

        if (result.getFlag() == 0) {
            roomLogic.clientStates.setClientType(roomLogic.getRoomId(), SettingRoomLogic.CLIENT_TYPE.GUEST);
            DetailRoomData roomData = roomLogic.roomWindow.getRoomDataFromDb(roomLogic.getRoomId());
            roomData.setPosition(SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex());
            roomLogic.roomWindow.onRoomDataUpdated(roomData);
        } else {
            if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                return;
            }
            // A 403 code and any other code both end in the same CONNECT_ERROR.
            if (result.getError_code() != 403) {
                roomLogic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
            } else {
                roomLogic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        roomLogic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
    }
}
