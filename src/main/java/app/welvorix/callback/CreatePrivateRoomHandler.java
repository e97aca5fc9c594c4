/*
 * Handles the server reply to a private room creation request by URL-decoding the body, parsing it
 * as JSON and reading the result flag under "ret". Each outcome path clears the static request
 * flag in FriendRequestSender so that a new request can start. It then notifies the RoomListener
 * stored there: onRoomReady with the room given at construction, or onRoomFailed.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public final class CreatePrivateRoomHandler implements ResultCallback {

    /**
     * This room is the one handed to onRoomReady; it comes from the constructor and is not read
     * from the reply.
     */
    public final RoomData room;

    public CreatePrivateRoomHandler(RoomData room) {
        this.room = room;
    }

    @Override
    public void onSuccess(String data) throws Exception {
        data = URLDecoder.decode(data, "UTF-8");

        JSONObject obj = new JSONObject(data);

        ResultData result = ResultData.fromJSON(obj
                .getJSONObject("ret"));
        // Any flag other than zero counts as an error, so flag 0 goes to onRoomReady and flag 1
        // goes to the error branch.
        boolean hasError = result.getFlag() != 0;
        if (!hasError) {
            FriendRequestSender.isRequesting = false;
            if(FriendRequestSender.callback != null){
                FriendRequestSender.callback.onRoomReady(room);
            }

        } else {
            FriendRequestSender.isRequesting = false;

            if (Log.isEnabled()) {
                AppUtils.logResult(result,
                        AppUtils.newBuilderWith("error_code:"), ", message:",
                        "CreatePrivateRoomLogic");
            }

            // When handleVersionResponse returns true the error is treated as handled there, and
            // the listener gets no failure call.
            if(!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), obj)){
                if (FriendRequestSender.callback != null) {
                    FriendRequestSender.callback.onRoomFailed();
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();

        // A transport failure also clears the flag, so a later sendFriendRequest is not dropped.
        FriendRequestSender.isRequesting = false;

        if (FriendRequestSender.callback != null) {
            FriendRequestSender.callback.onRoomFailed();
        }
    }
}
