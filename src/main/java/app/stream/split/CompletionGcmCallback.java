/*
 * Result handler for a completion push request that updates the shared CompletionData it was built
 * with. A success body is URL-decoded, parsed as JSON, and judged by the flag in its ret object.
 * Flag 0 marks the data SENT_GCM and stamps its update time. Any other flag reports a send failure
 * for the room, deactivates the data and passes the error code to version handling. A transport
 * failure takes the same failure path without version handling, and both callbacks clear
 * sendProcessing when they finish normally.
 */
package app.stream.split;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class CompletionGcmCallback implements ResultCallback {
    public final CompletionData completionData;

    public CompletionGcmCallback(final CompletionData completionData) {
        this.completionData = completionData;
    }

    @Override
    public void onSuccess(String s) throws Exception {
        // The body arrives URL-encoded, so it is decoded as UTF-8 before parsing; a parse error or
        // a missing ret object is thrown to the caller.
        s = URLDecoder.decode(s, "UTF-8");

        JSONObject response = new JSONObject(s);
        ResultData result = ResultData.fromJSON(response.getJSONObject("ret"));
        if(result.getFlag() == 0) {
            Log.log("[補完]CompletionData:sendGcm roomId:" +
                    completionData.roomId + " type:" + completionData.type
                    + " SUCCESS");
            completionData.setState(CompletionData.STATE.SENT_GCM);
            // lastUpdateTime is only refreshed on success; a failure leaves the earlier value.
            completionData.lastUpdateTime = System.currentTimeMillis();
        } else {
            Log.log("[補完]CompletionData:sendGcm roomId:" +
                    completionData.roomId + " type:" + completionData.type
                    + " FAILURE");
            completionData.sender.onSendFailed(completionData.roomId);
            completionData.active = false;
            // The whole response is passed along with the error code.
            VersionCheckListenerManager.handleVersionResponse(
                    result.getError_code(), response);
        }
        // Cleared after the state changes, for both flag outcomes.
        completionData.sendProcessing = false;
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();

        // A network error is handled like a non-zero flag: the sender is told the room failed and
        // the data is deactivated.
        completionData.sender.onSendFailed(completionData.roomId);
        completionData.active = false;
        completionData.sendProcessing = false;
    }
}
