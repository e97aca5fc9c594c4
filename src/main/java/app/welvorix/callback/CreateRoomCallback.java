/*
 * Turns the server's answer to a private room creation into calls on the RoomListener held in
 * FriendRequestSender.callback, clearing FriendRequestSender.isRequesting along the way. The
 * response is URL-decoded and parsed as JSON, and its "ret" object chooses the branch. Flag 0
 * passes the "data" room to onRoomReady. An error is first offered to VersionCheckListenerManager.
 * Error 301 hands control to WelvorixLogic.waitThen, whose listener either gives up or posts a
 * second creation body to SET_ROOM, answered by PrivateRoomWaitCallback. Other errors and
 * transport failures report onRoomFailed.
 */
package app.welvorix.callback;

import app.model.ResetListener;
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
import crypto.text.TextUtils2;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the private room creation result and keeps FriendRequestSender.isRequesting in step with every
 * outcome.
 */
public final class CreateRoomCallback implements ResultCallback {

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

            // 방 생성 성공
            FriendRequestSender.isRequesting = false;
            // The flag is cleared before the listener is read, so it already reads false when
            // onRoomReady runs.
            RoomListener l = FriendRequestSender.callback;
            if (l != null) {
                l.onRoomReady(room);
            }
        } else {
            // 에러 출력
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "CreatePrivateRoomLogic");
            }

            // A true result means the version check took the error; then only the flag is cleared
            // and the listener is not told.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                // Error 301 waits FriendRequestSender.waitTime and then posts a fresh creation
                // request instead of failing at once.
                if (result.getError_code() == 301) {
                    // The ResetListener gives two paths: onReset clears the flag and reports
                    // onRoomFailed, while onTime builds and posts the retry body.
                    WelvorixLogic.getInstance().waitThen(FriendRequestSender.waitTime, new ResetListener() {
                        @Override
                        public void onReset() {
                            FriendRequestSender.isRequesting = false;
                            RoomListener l = FriendRequestSender.callback;
                            if (l != null) {
                                l.onRoomFailed();
                            }
                        }

                        @Override
                        public void onTime(long remain) {
                            // id_text is built from the remain value handed to onTime, and name
                            // joins the two user ids with a comma; for userId 12 and friendId 34
                            // the name is "12,34".
                            String idText = AppUtils.concatStringLong("", remain);
                            String name = MainUserData.getInstance().userId + "," + FriendRequestSender.friendId;

                            // 새로운 ID로 다시 방 생성
                            PostRequest req = RequestFactory.createPostRequest(new PrivateRoomWaitCallback());
                            // The body holds fixed settings (openness 2, capacity 0, gist a single
                            // space, hero, denial_guest and polite false, empty greeting and
                            // hint), the user's locale code and res_code 1; addCommonParams adds
                            // the shared fields last.
                            JSONObject newRoomJson = new JSONObject();
                            try {
                                newRoomJson.put("id_text", idText);
                                newRoomJson.put("name", name);
                                newRoomJson.put("gist", " ");
                                newRoomJson.put("openness", 2);
                                newRoomJson.put("capacity", 0);
                                newRoomJson.put("hero", false);
                                newRoomJson.put("denial_guest", false);
                                newRoomJson.put("polite", false);
                                newRoomJson.put("greeting", "");
                                newRoomJson.put("hint", "");
                                newRoomJson.put("locale", MainUserData.getInstance().locale.getCode());
                                newRoomJson.put("res_code", 1);
                                VersionCheckListenerManager.addCommonParams(newRoomJson);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }

                            // The JSON text passes through TextUtils2.decodeText before posting; a
                            // null result counts as failure, clearing the flag and calling
                            // onRoomFailed instead of sending anything.
                            String param = TextUtils2.decodeText(newRoomJson.toString());
                            if (param != null) {
                                // The cast requires RequestFactory to have returned an
                                // AsyncPostRequest, otherwise a ClassCastException is thrown;
                                // execute posts the text to ApiEndpoints.SET_ROOM.
                                AsyncPostRequest apr = (AsyncPostRequest) req;
                                apr.execute(ApiEndpoints.SET_ROOM, param);
                            } else {
                                FriendRequestSender.isRequesting = false;
                                RoomListener l2 = FriendRequestSender.callback;
                                if (l2 != null) {
                                    l2.onRoomFailed();
                                }
                            }
                        }
                    });
                } else {
                    // 그 외의 경우
                    FriendRequestSender.isRequesting = false;
                    // Any error other than 301 that the version check did not take ends the
                    // attempt here.
                    RoomListener l = FriendRequestSender.callback;
                    if (l != null) {
                        l.onRoomFailed();
                    }
                }
            } else {
                // 버전 체크로 처리된 경우 creating 해제
                FriendRequestSender.isRequesting = false;
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        // A transport failure ends the attempt the same way as an unhandled error: the flag is
        // cleared and onRoomFailed is called if a listener is set.
        e.printStackTrace();
        FriendRequestSender.isRequesting = false;
        RoomListener l = FriendRequestSender.callback;
        if (l != null) {
            l.onRoomFailed();
        }
    }
}
