/*
 * Handles the answer to the retried creation that CreateRoomCallback posts after error 301, and on
 * success chains a second request that adds members to the new room. On flag 0 it copies the
 * created room into a RoomData with fixed extra fields. It then posts a member body to
 * SET_ROOM_MEMBERS, answered by a CreatePrivateRoomHandler holding that room. Errors and transport
 * failures clear FriendRequestSender.isRequesting, and they report onRoomFailed unless the version
 * check took the error.
 */
package app.welvorix.callback;

import app.model.RoomListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateRoomWaitCallback implements ResultCallback {

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            RoomData room = RoomData.fromJSON(json.getJSONObject("data"));

            if (Log.isEnabled()) {
                Log.log("CreatePrivateRoomLogic", AppUtils.newBuilderWith("room_id:").append(room.getId()).toString());
            }

            // 생성된 방에 입장
            RoomData enterRoom = new RoomData(
                    (int) room.getId(),
                    room.getIdText(),
                    room.getName(),
                    2,
                    0,
                    0,
                    0L,
                    0L,
                    " ",
                    false,
                    false,
                    false,
                    false,
                    "",
                    ""
            );
            // enterRoom gives the handler the created room's id (narrowed with an int cast), id
            // text and name, with every other constructor argument fixed.
            PostRequest req = RequestFactory.createPostRequest(new CreatePrivateRoomHandler(enterRoom));
            // guest_id is the friend id as text, built by appending it to an empty builder;
            // host_id and beast_id are sent empty.
            String guestId = AppUtils.newBuilderWith("").append(FriendRequestSender.friendId).toString();
            JSONObject json2 = new JSONObject();
            try {
                json2.put("room_id", enterRoom.getId());
                json2.put("user_id", MainUserData.getInstance().userId);
                json2.put("entrance", 3);                             // 어디서 입장했는가
                json2.put("guest_id", guestId);
                json2.put("host_id", "");
                json2.put("beast_id", "");
                json2.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(json2);
                // wait is put after addCommonParams, so any wait key the common params added is
                // replaced by true.
                json2.put("wait", true);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            AsyncPostRequest apr = (AsyncPostRequest) req;
            // This body is posted as plain JSON text, without the TextUtils2.decodeText step
            // CreateRoomCallback applies to its SET_ROOM body; isRequesting is not cleared on this
            // success path.
            apr.execute(ApiEndpoints.SET_ROOM_MEMBERS, json2.toString());
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "CreatePrivateRoomLogic");
            }

            // 방 생성 실패처리
            FriendRequestSender.isRequesting = false;
            // The flag is cleared before the version check, so it is false whether or not the
            // check takes the error; only the listener call depends on the check.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                RoomListener l = FriendRequestSender.callback;
                if (l != null) {
                    l.onRoomFailed();
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // A transport failure has the same outcome as an error the version check does not take.
        FriendRequestSender.isRequesting = false;
        RoomListener l = FriendRequestSender.callback;
        if (l != null) {
            l.onRoomFailed();
        }
    }
}
