/*
 * Reads up to ten nearby network keys from a search response and uses them to restart
 * WelvorixLogic's main network state for searching. On flag 0 the keys are collected and any
 * negative search network id is left. The network list, indexes and keys are then reset, and if
 * the native handle is set the first key is entered through the native layer. Errors not taken by
 * the version check, and transport failures, send the listener back to the room list.
 */
package app.welvorix.callback;

import app.callback.RoomListListener;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import app.model.VersionCheckListenerManager;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class SearchNearRoomsCallback implements ResultCallback {

    private final SearchPublicRoomLogic logic;

    public SearchNearRoomsCallback(SearchPublicRoomLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            JSONObject data = json.getJSONObject("data");
            ArrayList<String> localeList = new ArrayList<>();

            // Keys are read in order from near_1 to near_10 and missing ones are skipped, so data
            // holding only near_1 and near_3 gives a two-item list in that order.
            for (int i = 1; i <= 10; i++) {
                String key = "near_" + i;
                if (data.has(key)) {
                    localeList.add(data.getString(key));
                }
            }

            if (Log.isEnabled()) {
                Log.log("SearchPublicRoomLogic", AppUtils.newBuilderWith("localeList:").append(localeList.size()).toString());
            }

            // 검색용 메인 네트워크에 진입한다.
            WelvorixLogic welvorix = WelvorixLogic.getInstance();
            if (Log.isEnabled()) {
                Log.debug("WelvorixLogic", "enterMainNetworksForSearch");
            }
            long networkId = welvorix.searchNetworkId;
            // Only a negative searchNetworkId is left, with false passed to leaveNetwork, and the
            // id is then reset to 0; zero or positive ids stay as they are.
            if (networkId < 0L) {
                welvorix.leaveNetwork(networkId, false);
                welvorix.searchNetworkId = 0L;
            }
            welvorix.mainNetworkIds.clear();
            welvorix.searchIndex = -1;
            // mainNetworkIndex 0 matches localeList.get(0), the key entered below; searchIndex is
            // reset to -1 and the old network ids are cleared first.
            welvorix.mainNetworkKeys = localeList;
            welvorix.mainNetworkIndex = 0;
            long handle = welvorix.welvorixHandle;
            // With a zero handle nothing is entered and the listener is not called, though the key
            // list and indexes have already been reset.
            if (handle != 0L) {
                // If the server sent no near_ keys, the listener is sent back to the room list.
                if (localeList.isEmpty()) {
                    RoomListListener l = logic.listener;
                    if (l != null) {
                        l.onRoomListBack();
                    }
                } else {
                    AppUtils.welvorixNative.enterMainNetworkWelvorix(handle, true, localeList.get(0));
                    welvorix.onEnterMainNetwork();
                }
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "SearchPublicRoomLogic");
            }

            if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                RoomListListener l = logic.listener;
                if (l != null) {
                    l.onRoomListBack();
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        RoomListListener l = logic.listener;
        if (l != null) {
            l.onRoomListBack();
        }
    }
}
