/*
 * Callbacks for a paged room list: the implementer answers joinability, and counts and names per
 * id, shows each page with an isLast flag, tracks loading, and handles back, refresh, empty, next,
 * error and close.
 */
package app.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;

public interface RoomListListener {
    boolean isRoomJoinable(DetailRoomData d);

    int getRoomCount(long myPartyId);
    void onRoomListLoaded();
    String getRoomName(long myPartyId);
    void showRoomList(ArrayList<RoomData> datas, boolean isLast);
    void setRoomListLoading(boolean loading);
    void onRoomListBack();
    void onRoomListRefresh();
    void onRoomListEmpty();
    void onRoomListNext();
    void onRoomListError();
    void onRoomListClose();
}
