/*
 * Handles the tag reply for the rooms already held in FriendInvitationLogic. The "data" object
 * maps a room id, written as a string, to a whitespace-separated tag list. Its tokens are added to
 * the matching rooms, and the list is shown again. Error replies are only logged and passed to the
 * version check; the listener is not told.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.FriendInvitationLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class FriendInvitationTagCallback implements ResultCallback {
    public final FriendInvitationLogic logic;

    public FriendInvitationTagCallback(FriendInvitationLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String str) throws Exception {
        if (str == null) {
            return;
        }
        try {
            str = URLDecoder.decode(str, "UTF-8");

            JSONObject jSONObject = new JSONObject(str);
            ResultData resultDataFromJSON = ResultData.fromJSON(jSONObject.getJSONObject("ret"));
            if (resultDataFromJSON.getFlag() == 0) {
                JSONObject jSONObject2 = jSONObject.getJSONObject("data");
                for (RoomData room : logic.rooms) {
                    // Rooms without an entry keep their tags; tags are only added here, never
                    // cleared.
                    if (jSONObject2.has(room.getId() + "")) {
                        String obj = jSONObject2.get(room.getId() + "").toString();
                        // The value is split on runs of whitespace, so "a  b" gives "a" and "b". A
                        // value that starts with whitespace also yields an empty first token,
                        // which is added as well.
                        for (String str2 : obj.split("[\\s]+")) {
                            room.addTag(str2);
                        }
                    }
                }
                if (logic.listener != null) {
                    logic.listener.showRoomList(logic.rooms);
                    return;
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.log("FriendInvitationLogic", "error_code:" + resultDataFromJSON.getError_code() + ", message:" + resultDataFromJSON.getMessage());
            }

            VersionCheckListenerManager.handleVersionResponse(resultDataFromJSON.getError_code(), jSONObject);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception exc) {
        // A failed request is only printed; the room list is not refreshed.
        exc.printStackTrace();
    }
}
