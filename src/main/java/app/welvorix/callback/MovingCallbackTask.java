/*
 * Handles the server reply that issues a one-time moving id for a MovingLogic. On a 0 flag it
 * reads the "data" object, stores oneTimeId as the logic's roomKey, and parses expiration, nowTime
 * and createFlag when they are present. All four are then passed to the listener's
 * onMovingIdIssued. Other flags and transport failures report GET_ONE_TIME_ID to the listener
 * unless the version check handles the error code.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.logic.MovingLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class MovingCallbackTask implements ResultCallback {
    public final MovingLogic movingLogic;

    public MovingCallbackTask(MovingLogic movingLogic) {
        this.movingLogic = movingLogic;
    }

    @Override
public void onSuccess(String response) throws Exception {
        String urlDecoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(urlDecoded);

        JSONObject ret = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(ret);

        if (result.getFlag() == 0) {
            JSONObject data = json.getJSONObject("data");

            if (Log.isEnabled()) {
                Log.log("MovingLogic", AppUtils.newBuilderWith("one_time_data:").append(data.toString()).toString());
            }
            // Both times default to 0 when their key is absent, so the listener can receive 0 for
            // expiration or nowTime.
            Long expiration = 0L, nowTime = 0L;

            if (data.has("oneTimeId")) {
                // If oneTimeId is missing, roomKey keeps its earlier value, and that value is what
                // gets passed on.
                movingLogic.roomKey = (data.get("oneTimeId").toString());
            }

            if (data.has("expiration")) {
                // The value is turned into a string before parsing, so both a JSON number and a
                // numeric string such as "300" work; anything else throws NumberFormatException
                // out of onSuccess.
                expiration = Long.parseLong(data.get("expiration").toString());
            }

            if (data.has("nowTime")) {
                nowTime = Long.parseLong(data.get("nowTime").toString());
            }

            boolean createFlag = false;
            if (data.has("createFlag")) {
                // Boolean.parseBoolean treats any text other than a case-insensitive "true" as
                // false.
                createFlag = Boolean.parseBoolean(data
                        .get("createFlag").toString());
            }

            movingLogic.listener.onMovingIdIssued(movingLogic.roomKey, expiration, nowTime, createFlag);
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:",
                        "MovingLogic");
            }
            if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                return;
            }
            if (movingLogic.listener != null) {
                movingLogic.listener.onMovingError(MovingLogic.ERROR_TYPE.GET_ONE_TIME_ID);
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        if (movingLogic.listener != null) {
            movingLogic.listener.onMovingError(MovingLogic.ERROR_TYPE.GET_ONE_TIME_ID);
        }
    }

}
