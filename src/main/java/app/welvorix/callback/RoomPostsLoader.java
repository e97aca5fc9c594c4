/*
 * Reads a room's latest post id from the server and requests the chat logs for a range of ids, one
 * requestChatLog call per id, newest first. Server errors are logged and passed to the version
 * check.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.storage.Log;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class RoomPostsLoader implements ResultCallback {
    public final RoomLogic roomLogic;
    public final int minPostId;

    public RoomPostsLoader(RoomLogic roomLogic, int minPostId) {
        this.roomLogic = roomLogic;
        this.minPostId = minPostId;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            DetailRoomData roomData = DetailRoomData.fromJSON(json.getJSONObject("data"));
            int latestPostId = roomData.getPostId();
            // A negative minPostId requests at most the 10 newest ids and never goes below 1. A
            // latest id of 25 gives 25 down to 16, and a latest id of 4 gives 4 down to 1.
            if (this.minPostId < 0) {
                for (int i = latestPostId; i > 0 && i > latestPostId - 10; i--) {
                    this.roomLogic.requestChatLog(i);
                }
            } else {
                // Otherwise every id above minPostId is requested. A latest id of 25 with
                // minPostId 20 gives 25 down to 21, and a minPostId at or above the latest id
                // requests nothing.
                for (int i = latestPostId; i > this.minPostId; i--) {
                    this.roomLogic.requestChatLog(i);
                }
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "RoomLogic");
            }
            VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
        }
    }

    @Override
    public void onFailure(Exception e) {
        // Failures produce no output unless logging is enabled.
        if (Log.isEnabled()) {
            e.printStackTrace();
        }
    }
}
