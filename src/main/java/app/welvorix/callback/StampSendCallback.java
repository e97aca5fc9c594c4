/*
 * Handles the server reply describing a stamp sent in a room and decides whether to open its shop
 * detail. On a 0 flag the stamp is parsed and checked against its region language list, and the
 * room's restart state is saved. The detail is opened only when a window exists and delivery is
 * allowed. Each other outcome sets stampChecking to false.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class StampSendCallback implements ResultCallback {

    public final RoomLogic roomLogic;

    public StampSendCallback(RoomLogic roomLogic) {
        this.roomLogic = roomLogic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String urlDecoded = URLDecoder.decode(response, "UTF-8");
        if (Log.isEnabled()) {
            Log.log("RoomLogic", "result:" + urlDecoded);
        }
        JSONObject json = new JSONObject(urlDecoded);

        JSONObject ret = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(ret);

        if (result.getFlag() == 0) {
            JSONObject data = json.getJSONObject("data");
            StampData stamp = StampData.fromJSON(data);

            if (Log.isEnabled()) {
                Log.log("RoomLogic",
                        AppUtils.newBuilderWith("stamp_id:").append(stamp.getId()).toString());
            }

            // スタンプの配信地域限定判定
            String regionLang = stamp.getRegionLang();
            boolean canDelivery = false;
            // Besides the literal "All", a match requires the user's language code wrapped in
            // commas: with code "ja", ",ja,en," matches but "ja,en" does not.
            if (regionLang.equals("All")) {
                canDelivery = true;
            } else if (regionLang
                    .contains(AppUtils.newBuilderWith(",").append(MainUserData.getInstance().locale.getLangCode()).append(",")
                            .toString())) {
                canDelivery = true;
            }

            // Saved before the branch, so the restart state is saved whether or not the detail
            // opens.
            roomLogic.saveRestartState();
            // 配信許可されていない場合は表示しない
            if (roomLogic.roomWindow != null && canDelivery) {
                roomLogic.stampDetailLogic.setStamp(stamp);
                roomLogic.roomWindow.openStampShopDetail();
            } else {
                // Nothing is opened on this path, so the detail stamp is reset to null and
                // stampChecking is released here.
                roomLogic.stampDetailLogic.setStamp(null);
                roomLogic.stampChecking = false;
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:",
                        "RoomLogic");
            }
            // The version check's result is ignored, and stampChecking is released either way.
            VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
            roomLogic.stampChecking = false;
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        roomLogic.stampChecking = false;
    }
}
