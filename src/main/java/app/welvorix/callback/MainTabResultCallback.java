/*
 * Reacts to the server's answer for one room of the main tab, the room given by the roomId fixed
 * at construction. Success shows that room on the main tab view and switches loading on. An error
 * the version check does not take switches loading off.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Handles the server's answer about one room of the main tab's list (a refused invitation).
 */
public class MainTabResultCallback implements ResultCallback {

    private final MainTabLogic logic;
    private final long roomId;

    public MainTabResultCallback(MainTabLogic logic, long roomId) {
        this.logic = logic;
        this.roomId = roomId;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            // The view is read from logic at each use and may be null, so each call is guarded
            // separately.
            if (logic.view != null) {
                logic.view.showRoom(roomId);
            }
            if (logic.view != null) {
                logic.view.setLoading(true);
            }

        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "MainTabLogic");
            }

            // If the version check took the error, the loading state is left as it was.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                if (logic.view != null) {
                    logic.view.setLoading(false);
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        // A transport failure only prints the stack trace; the view is not updated.
        e.printStackTrace();
    }
}
