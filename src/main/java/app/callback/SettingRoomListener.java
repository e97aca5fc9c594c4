/*
 * Callbacks for room settings: the implementer provides icon bytes, shows a RoomData, its tags and
 * SettingRoomLogic errors, renames a room by id, moves to a NEXT_SCENE, and handles save, reset,
 * back, close and delete.
 */
package app.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import java.util.ArrayList;

public interface SettingRoomListener {
    void onSettingRoomSaved();
    byte[] getIcon();
    void onSettingRoomReset();
    void showSettingRoom(RoomData data);
    void onSettingRoomBack();
    void moveToScene(SettingRoomLogic.NEXT_SCENE next);
    void showSettingRoomError(SettingRoomLogic.ERROR_TYPE error);
    void updateRoomName(long id, String newName);
    void onSettingRoomClose();
    void onSettingRoomDelete(RoomData data);
    void showRoomTags(ArrayList<String> tags);
}
