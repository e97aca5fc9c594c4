/*
 * Handles the reply that lists sent stamps for PresentHistoryLogic. The text is URL-decoded and
 * parsed as JSON. A ret flag of 0 appends the stamps in data to logic.sentStamps and redraws the
 * history. Any other flag is first offered to VersionCheckListenerManager and is shown as a
 * connection error only if that call returns false.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.PresentHistoryLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import app.callback.PresentHistoryListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONObject;

public class PresentHistoryCallback implements ResultCallback {

    public PresentHistoryCallback(PresentHistoryLogic logic) {
        this.logic = logic;
    }
    @Override
    public void onFailure(Exception e) {
        PresentHistoryListener listener = this.logic.listener;
        if (listener != null) {
            listener.showConnectionError();
        }
        e.printStackTrace();
    }
    @Override
    public void onSuccess(String text) throws Exception {
        if (text == null) {
            return;
        }
        try {
            // Decoded before parsing, so percent escapes and plus signs in the reply become the
            // characters they encode.
            String decoded = URLDecoder.decode(text, "UTF-8");
            JSONObject root = new JSONObject(decoded);
            ResultData result = ResultData.fromJSON(root.getJSONObject("ret"));
            if (result.getFlag() == 0) {
                StampData[] newStamps = StampData.fromJSONArray(root.getJSONArray("data"));
                if (Log.isEnabled())
                    Log.log("PresentHistoryLogic","stamp_num:" + newStamps.length);
                // Appends rather than replaces, so each successful reply adds to the stamps kept
                // from earlier ones.
                this.logic.sentStamps.addAll(Arrays.asList(newStamps));
                if (this.logic.listener != null) {
                    // Redraws using the history type the listener reports now; with no listener,
                    // the stamps are kept but not shown.
                    this.logic.showHistory(this.logic.listener.getHistoryType());
                }
            } else {
                if (Log.isEnabled())
                    Log.log("PresentHistoryLogic","error_code:" + result.getError_code() + ", message:" + result.getMessage());
                int errorCode = result.getError_code();
                // A true result means the error code was handled as a version response, so no
                // connection error is shown.
                if (!VersionCheckListenerManager.handleVersionResponse(errorCode, root)) {
                    if (this.logic.listener != null) {
                        this.logic.listener.showConnectionError();
                    }
                }
            }
        } catch (Exception e) {
            // Parse errors are rethrown to the caller rather than shown to the listener.
            throw e;
        }
    }

    public final PresentHistoryLogic logic;
}
