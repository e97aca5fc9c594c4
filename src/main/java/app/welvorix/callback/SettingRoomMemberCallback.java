/*
 * Handles a reply for SettingRoomLogic's current room. On success, the whitespace-separated value
 * stored under the room's id replaces logic.ngWords and is shown with showRoomTags. An error reply
 * or a failed request calls onSettingRoomSaved on the view, unless the version check consumes the
 * error code.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class SettingRoomMemberCallback implements ResultCallback {
    public final SettingRoomLogic logic;

    public SettingRoomMemberCallback(SettingRoomLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String str) throws Exception {
        if (str == null) {
            return;
        }
        try {
            str = URLDecoder.decode(str, "UTF-8");

            JSONObject jSONObject = new JSONObject(str);
            ResultData resultDataFromJSON = ResultData.fromJSON(jSONObject.getJSONObject("ret"));
            if (resultDataFromJSON.getFlag() == 0) {
                JSONObject jSONObject2 = jSONObject.getJSONObject("data");
                // If the reply has no entry for the current room, ngWords is kept and the view is
                // not called.
                if (jSONObject2.has(logic.currentRoom.getId() + "")) {
                    String obj = jSONObject2.get(logic.currentRoom.getId() + "").toString();
                    // Clearing first makes the reply the full list: a reply of "x y" after an
                    // earlier "a" leaves exactly "x" and "y".
                    logic.ngWords.clear();
                    for (String str2 : obj.split("[\\s]+")) {
                        logic.ngWords.add(str2);
                    }
                    if (logic.view != null) {
                        logic.view.showRoomTags(logic.ngWords);
                        return;
                    }
                    return;
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.log("SettingRoomLogic", "error_code:" + resultDataFromJSON.getError_code() + ", message:" + resultDataFromJSON.getMessage());
            }

            // The version check runs before the null-view test, so it is applied even when no view
            // is attached.
            if (VersionCheckListenerManager.handleVersionResponse(resultDataFromJSON.getError_code(), jSONObject) || logic.view == null) {
                return;
            }

            logic.view.onSettingRoomSaved();
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception exc) {
        exc.printStackTrace();
        if (logic.view != null) {
            logic.view.onSettingRoomSaved();
        }
    }
}
