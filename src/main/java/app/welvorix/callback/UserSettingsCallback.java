/*
 * Handles the deleted-room response at startup: on ret flag 0 it passes the "data" object to
 * StartupDataLoader.applyDeletedUsers and then loads all lists. Errors the version check does not
 * claim, and request failures, skip the deletion step but still call loadAllLists with the same
 * listener.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.net.entity.ResultData;

import app.model.PresentListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

import java.net.URLDecoder;

import org.json.JSONObject;

public class UserSettingsCallback implements ResultCallback {

    public UserSettingsCallback(StartupDataLoader logic, PresentListener listener) {
        this.logic = logic;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String text) throws Exception {
		String decoded = URLDecoder.decode(text, "UTF-8");
        JSONObject obj = new JSONObject(decoded);
        ResultData resultData = ResultData.fromJSON(obj.getJSONObject("ret"));
        if (resultData.getFlag() == 0) {
            // getJSONObject throws when "data" is missing, and then loadAllLists is not called.
            JSONObject deletedRoomData = obj.getJSONObject("data");
            if (Log.isEnabled())
                Log.log("StartCheckLogic",AppUtils.newBuilderWith("delete_room_data:").append(deletedRoomData.toString()).toString());
            // Deletions are applied first, so loadAllLists runs after the removals.
            StartupDataLoader.applyDeletedUsers(logic, deletedRoomData);
            this.logic.loadAllLists(this.listener, null);
        } else {
            if (Log.isEnabled())
				AppUtils.logResult(resultData, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
            int errorCode = resultData.getError_code();
            if (!VersionCheckListenerManager.handleVersionResponse(errorCode, obj)) {
                this.logic.loadAllLists(this.listener, null);
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        this.logic.loadAllLists(this.listener, null);
    }

    public final StartupDataLoader logic;
    public final PresentListener listener;
}
