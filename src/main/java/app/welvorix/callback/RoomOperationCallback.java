/*
 * Turns a room operation reply into one success or failure call on the given RoomActionCallback. A
 * flag of 0 in the decoded "ret" block means success. Any other flag means failure unless the
 * version check handles the error code. Transport failures are reported as failure too.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Callback for room operation API responses.
 * Delegates success/failure to the room action callback.
 */
public class RoomOperationCallback implements ResultCallback {

    public final RoomLogic.RoomActionCallback roomCallback;

    public RoomOperationCallback(RoomLogic roomLogic, RoomLogic.RoomActionCallback roomCallback) {
        this.roomCallback = roomCallback;
    }

    @Override
    public void onSuccess(String resultData) throws Exception {
        String responseStr = URLDecoder.decode(resultData, "UTF-8");

        JSONObject jsonReturn = new JSONObject(responseStr);
        JSONObject jsonRet = jsonReturn.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(jsonRet);
        int errorFlag = result.getFlag();

        if (errorFlag == 0) {
            roomCallback.onSuccess();
        } else {
            // When handleVersionResponse returns true, roomCallback receives neither call.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), jsonReturn)) {
                roomCallback.onFailure();
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        // The exception itself is not passed on; the callback only learns that the operation
        // failed.
        roomCallback.onFailure();
    }
}
