/*
 * Maps the server's answer to a stamp request onto the secondary stamp detail view. Success asks
 * the view to show its register confirmation. An error not taken by the version check shows an
 * error type chosen from the error code, and a transport failure shows a connection error.
 */
package app.welvorix.callback;

import app.callback.StampDetailView2;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.StampDetailLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class StampDetailCallback2 implements ResultCallback {

    private final StampDetailLogic logic;

    public StampDetailCallback2(StampDetailLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        // A null response returns at once, with no confirmation or error shown.
        if (response == null) return;

        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            if (logic.secondaryView != null) {
                logic.secondaryView.showRegistConfirm();
            }
        } else {
            if (Log.isEnabled()) {
                Log.log("StampDetailLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
            }
            // If the version check took the error, the view shows nothing.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                if (logic.secondaryView != null) {
                    int errorCode = result.getError_code();
                    // Only 503, 504 and 505 have their own error types; for example 505 shows
                    // COIN_NOT_ENOUGH, while 500 or any other code falls to CONNECT_ERROR.
                    switch (errorCode) {
                        case 503:
                            logic.secondaryView.showError(StampDetailLogic.ERROR_TYPE.CANNOT_USE);
                            break;
                        case 504:
                            logic.secondaryView.showError(StampDetailLogic.ERROR_TYPE.ALREADY_HAVE);
                            break;
                        case 505:
                            logic.secondaryView.showError(StampDetailLogic.ERROR_TYPE.COIN_NOT_ENOUGH);
                            break;
                        default:
                            logic.secondaryView.showError(StampDetailLogic.ERROR_TYPE.CONNECT_ERROR);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        StampDetailView2 v = logic.secondaryView;
        if (v != null) {
            v.showError(StampDetailLogic.ERROR_TYPE.CONNECT_ERROR);
        }
    }
}
