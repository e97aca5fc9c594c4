/*
 * Handles the server reply to the private-room creation step of a move and advances the
 * MovingLogic state machine. Success parses the returned room, logs its id and moves the state to
 * SIZE_CHECK. Any server error or transport failure sets the state to ERROR with
 * CREATE_PRIVATE_ROOM_FAILED as the error type.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MovingLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class MovingCallback implements ResultCallback {
    private final MovingLogic logic;

    public MovingCallback(MovingLogic c) {
        this.logic= c;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        // There is no null check on the response here, unlike most sibling callbacks.
        String jsonStr = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(jsonStr);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
        if (result.getFlag() == 0) {
            // The room is parsed only for the log line; the state change does not use it.
            RoomData room = RoomData.fromJSON(json.getJSONObject("data"));
            if (Log.isEnabled()) Log.log("MovingLogic", "room_id:"+room.getId());

            this.logic.state = MovingLogic.MOVING_STATE.SIZE_CHECK;
        } else {
            if (Log.isEnabled()) Log.log("MovingLogic", "error_code:"+result.getError_code()+", message:"+result.getMessage());

            // The version handler's result is not checked, so the state becomes ERROR even when it
            // handled the reply.
            VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
            this.logic.state = MovingLogic.MOVING_STATE.ERROR;
            this.logic.errorType = MovingLogic.MOVING_ERROR_TYPE.CREATE_PRIVATE_ROOM_FAILED;
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        this.logic.state = MovingLogic.MOVING_STATE.ERROR;
        this.logic.errorType = MovingLogic.MOVING_ERROR_TYPE.CREATE_PRIVATE_ROOM_FAILED;
    }
}
