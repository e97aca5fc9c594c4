/*
 * Callbacks for a room info screen: refresh, back, leave, join by id, and moving to a NEXT_SCENE.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.RoomInfoLogic;

public interface RoomInfoListener {
    void onRoomInfoRefresh();
    void moveToScene(RoomInfoLogic.NEXT_SCENE next);
    void onRoomInfoBack();
    void onRoomInfoLeave();
    void onRoomInfoJoin(long id);
}
