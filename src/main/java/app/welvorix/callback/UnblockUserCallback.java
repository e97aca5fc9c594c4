/*
 * Handles the reply to unblocking one user: success passes that user to the holder's listener via
 * onUnblock, while a server error the version check does not take, or a transport failure, calls
 * onUnblockFailed. The listener is read from UserListHolder at reply time and skipped when null,
 * so a detached view gets no callback.
 */
package app.welvorix.callback;

import app.callback.UnblockListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class UnblockUserCallback implements ResultCallback {

    public final UserListHolder logic;
    public final UserData user;

    public UnblockUserCallback(UserListHolder logic, UserData user) {
        this.logic = logic;
        this.user = user;
    }

    @Override
    public void onSuccess(String responseBody) throws Exception {
        String decoded = URLDecoder.decode(responseBody, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            UnblockListener listener = logic.listener;
            if (listener != null) {
                listener.onUnblock(user);
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "UnblockUserLogic");
            }
            // A true return means the version check handled the error itself, so no failure is
            // reported to the listener.
            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                UnblockListener listener = logic.listener;
                if (listener != null) {
                    listener.onUnblockFailed();
                }
            }
        }
    }

    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();
        UnblockListener listener = logic.listener;
        if (listener != null) {
            listener.onUnblockFailed();
        }
    }
}
