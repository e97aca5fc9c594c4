/*
 * Handles the reply that supplies a murphy_id for a pending report. On success it calls
 * WelvorixLogic.sendReport with that id, the report id held by StartupDataLoader, and the room,
 * cast type, payload and listener captured at construction. An error reply or a failed request
 * cancels through the listener, unless the version check handles the error code.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.SubmitListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

public class MurphyIdCallback implements ResultCallback {
    public final StartupDataLoader startupDataLoader;
    public final long roomId;
    public final int castType;
    public final byte[] payload;
    public final SubmitListener listener;

    public MurphyIdCallback(StartupDataLoader startupDataLoader, long roomId, int castType, byte[] payload, SubmitListener submitListener) {
        this.startupDataLoader = startupDataLoader;
        this.roomId = roomId;
        this.castType = castType;
        this.payload = payload;
        this.listener = submitListener;
    }

    @Override
    public void onSuccess(String str) throws Exception {
        // There is no null guard and no catch here, so decoding and JSON errors propagate out of
        // onSuccess to the caller.
        String decoded = URLDecoder.decode(str, "UTF-8");

        JSONObject jSONObject = new JSONObject(decoded);
        ResultData resultDataFromJSON = ResultData.fromJSON(jSONObject.getJSONObject("ret"));
        if (resultDataFromJSON.getFlag() == 0) {
            JSONObject jSONObject2 = jSONObject.getJSONObject("data");
            if (jSONObject2.has("murphy_id")) {
                // Only a positive id is used; 0 or a negative value is sent as -1, so murphy_id 0
                // becomes -1.
                long murphyId = -1;
                long received = jSONObject2.getLong("murphy_id");
                if (received > 0) {
                    murphyId = received;
                }
                // reportId is read from startupDataLoader when the reply arrives, not when this
                // callback was built.
                WelvorixLogic.getInstance().sendReport(murphyId, this.startupDataLoader.reportId, this.roomId, this.castType, this.payload, this.listener);
                return;
            }
            // Success without murphy_id passes -1 on.
            WelvorixLogic.getInstance().sendReport(-1, this.startupDataLoader.reportId, this.roomId, this.castType, this.payload, this.listener);
            return;
        }

        if (Log.isEnabled()) {
            AppUtils.logResult(resultDataFromJSON, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
        }

        if (VersionCheckListenerManager.handleVersionResponse(resultDataFromJSON.getError_code(), jSONObject)) {
            return;
        }

        // When the version check consumes the error, this line is not reached and the listener
        // gets no call from here.
        this.listener.onCancelled();
    }

    @Override
    public void onFailure(Exception exc) {
        exc.printStackTrace();
        this.listener.onCancelled();
    }
}
