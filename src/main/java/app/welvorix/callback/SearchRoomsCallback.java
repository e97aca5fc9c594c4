/*
 * Fills SearchPublicRoomLogic's arrivedRooms from a room search response and updates the room list
 * view. Each room gets its position from popupListener and a -1 notification state. The list is
 * then sorted with RoomPostComparator and copied into a local list. A non-empty result triggers
 * detail requests and icon and curtain preloads. Errors not taken by the version check, and
 * transport failures, send the listener back to the room list.
 */
package app.welvorix.callback;

import app.callback.RoomListListener;
import app.welvorix.data.RoomPostComparator;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import app.model.VersionCheckListenerManager;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchRoomsCallback implements ResultCallback {

    private final SearchPublicRoomLogic logic;

    public SearchRoomsCallback(SearchPublicRoomLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        String decoded = URLDecoder.decode(response, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            JSONArray data = json.getJSONArray("data");
            DetailRoomData[] bundles = DetailRoomData.fromJSONArray(data);

            if (Log.isEnabled()) {
                AppUtils.logBuilderInt(AppUtils.newBuilderWith("room_num:"), bundles.length, "SearchPublicRoomLogic");
            }

            // arrivedRooms is cleared before the refill, so an empty data array leaves it empty
            // rather than keeping the previous search.
            logic.arrivedRooms.clear();
            // rooms is a raw-typed copy filled after sorting, so its order matches arrivedRooms.
            ArrayList rooms = new ArrayList<>();

            for (DetailRoomData data1 : bundles) {
                // 방 위치 정보를 파악해서 넣는다.
                data1.setPosition(logic.popupListener.getClientType(data1.getId()));
                // 알림 상태는 -1로 둔다.
                data1.setHeroNotification(-1);
                // arrivedRooms에 추가한다.
                logic.arrivedRooms.add(data1);
            }

            // 1. 정렬한다.
            Collections.sort(logic.arrivedRooms, new RoomPostComparator());
            // 2. rooms에 복사
            for (int i = 0; i < logic.arrivedRooms.size(); i++) {
                rooms.add(logic.arrivedRooms.get(i));
            }

            // 받은 방이 있을 경우 후속 처리를 한다.
            if (!rooms.isEmpty()) {
                // requestRoomDetails is given the logic, whose arrivedRooms now hold the sorted
                // rooms; both preloads start at index 0 of that order.
                SearchPublicRoomLogic.requestRoomDetails(logic);

                // 방 아이콘과 유저 아이콘들을 로딩한다.
                ImageManager.preloadRoomIcons(rooms, 0);
                ImageManager.preloadRoomCurtains(rooms, 0);
            }

            // With no listener nothing is shown; otherwise an empty result ends loading, and a
            // non-empty one shows the list with logic.roomShow and false.
            if (logic.listener != null) {
                if (rooms.isEmpty()) {
                    logic.listener.setRoomListLoading(false);
                } else {
                    logic.showRoomList(logic.roomShow, false);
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
