/*
 * Sets the signed-in user's position in a room from the server's participant lists, then asks for
 * the room's tags. The reply's "data" holds guests, hosts and beasts, each as a string that
 * contains a JSON array of user ids, so each one is parsed a second time. After the position is
 * set, a ROOM_TAGS post is sent, and its reply goes to a RoomUpdateCallback for the same RoomLogic
 * and room. Server errors go only to the version check, and network failures are printed only when
 * logging is on.
 */
package app.welvorix.callback;

import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ImageRequest;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomTagsHandler implements ResultCallback {
    public final RoomLogic roomLogic;
    public final DetailRoomData room;

    public RoomTagsHandler(RoomLogic roomLogic, DetailRoomData room) {
        this.roomLogic = roomLogic;
        this.room = room;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            JSONObject data = json.getJSONObject("data");
            JSONArray guestArray = new JSONArray(data.getString("guests"));
            JSONArray hostArray = new JSONArray(data.getString("hosts"));
            JSONArray beastArray = new JSONArray(data.getString("beasts"));
            ArrayList<Long> guestIds = new ArrayList<>();
            ArrayList<Long> hostIds = new ArrayList<>();
            ArrayList<Long> beastIds = new ArrayList<>();
            for (int i = 0; i < guestArray.length(); i++) {
                guestIds.add(guestArray.getLong(i));
            }
            for (int i = 0; i < hostArray.length(); i++) {
                hostIds.add(hostArray.getLong(i));
            }
            for (int i = 0; i < beastArray.length(); i++) {
                beastIds.add(beastArray.getLong(i));
            }
            // The lists are checked in the order guest, host, beast, so a user in more than one
            // list takes the first match. A user in none of them leaves the position unchanged.
            if (guestIds.contains(MainUserData.getInstance().userId)) {
                this.room.setPosition(SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex());
            } else if (hostIds.contains(MainUserData.getInstance().userId)) {
                this.room.setPosition(SettingRoomLogic.CLIENT_TYPE.HOST.getIndex());
            } else if (beastIds.contains(MainUserData.getInstance().userId)) {
                this.room.setPosition(SettingRoomLogic.CLIENT_TYPE.BEAST.getIndex());
            }
            // 참가자 위치 설정 후 방 태그 요청
            if (this.roomLogic.currentRoom != null) {
                if (Log.isEnabled()) {
                    Log.warn("RoomLogic", "getRoomTags");
                }
                PostRequest request = RequestFactory.createPostRequest(new RoomUpdateCallback(this.roomLogic, this.room));
                JSONObject params = new JSONObject();
                // A JSONException while building the parameters is rethrown unchecked, so
                // onSuccess fails instead of sending an incomplete body.
                try {
                    params.put("room_id", this.roomLogic.currentRoom.getId());
                    params.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(params);
                    // JSONObject.put replaces existing keys, so tag_type set after addCommonParams
                    // wins over any same key it adds.
                    params.put("tag_type", 0);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                ImageRequest endpoint = ApiEndpoints.ROOM_TAGS;
                String body = params.toString();
                request.execute(endpoint, body);
            }
        } else {
            VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
        }
    }

    @Override
    public void onFailure(Exception error) {
        if (Log.isEnabled()) {
            error.printStackTrace();
        }
    }
}
