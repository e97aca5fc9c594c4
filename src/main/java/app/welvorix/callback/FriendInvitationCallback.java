/*
 * Handles the reply to a room list request for FriendInvitationLogic. The URL-encoded body is
 * decoded and parsed; a flag of 0 in "ret" replaces, sorts and shows logic.rooms. Any other flag,
 * or a transport failure, ends in a GET_NO_DATA error unless the version check consumes the error
 * code. Parse errors are rethrown to the caller unchanged.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.FriendInvitationLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import app.welvorix.data.RoomPostComparator;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class FriendInvitationCallback implements ResultCallback {
    public final FriendInvitationLogic logic;

    public FriendInvitationCallback(FriendInvitationLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String str) throws Exception {
        // A null body returns without notifying the listener or reporting an error.
        if (str == null) {
            return;
        }
        try {
            str = URLDecoder.decode(str, "UTF-8");

            JSONObject jSONObject = new JSONObject(str);
            ResultData resultDataFromJSON = ResultData.fromJSON(jSONObject.getJSONObject("ret"));
            if (resultDataFromJSON.getFlag() == 0) {
                JSONArray jSONArray = jSONObject.getJSONArray("data");
                RoomData[] fromJSONArray = RoomData.fromJSONArray(jSONArray);
                if (Log.isEnabled()) {
                    Log.log("FriendInvitationLogic", "room_num:" + fromJSONArray.length);
                }
                // The list is replaced, not merged, and sorted with RoomPostComparator before
                // sendRoomIds runs.
                logic.rooms.clear();
                logic.rooms.addAll(Arrays.asList(fromJSONArray));
                Collections.sort(logic.rooms, new RoomPostComparator());
                // Room ids are sent even when no listener is set; only the display step below
                // depends on the listener.
                FriendInvitationLogic.sendRoomIds(logic);
                if (logic.listener != null) {
                    // An empty data array is reported as GET_NO_ROOM instead of showing an empty
                    // list.
                    if (fromJSONArray.length > 0) {
                        logic.listener.showRoomList(logic.rooms);
                        return;
                    } else {
                        FriendInvitationLogic.notifyError(logic, FriendInvitationLogic.ERROR_TYPE.GET_NO_ROOM);
                        return;
                    }
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.log("FriendInvitationLogic", "error_code:" + resultDataFromJSON.getError_code() + ", message:" + resultDataFromJSON.getMessage());
            }

            // When the version check handles the error code, no error is reported to the listener.
            if (VersionCheckListenerManager.handleVersionResponse(resultDataFromJSON.getError_code(), jSONObject)) {
                return;
            }

            FriendInvitationLogic.notifyError(logic, FriendInvitationLogic.ERROR_TYPE.GET_NO_DATA);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception exc) {
        exc.printStackTrace();
        FriendInvitationLogic.notifyError(logic, FriendInvitationLogic.ERROR_TYPE.GET_NO_DATA);
    }
}
