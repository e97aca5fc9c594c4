/*
 * Callbacks for sharing: per-id lookups of index, room, shared flag, time, count and an icon at a
 * requested size; display of chat, rooms, users and ShareLogic errors; and events for start, next,
 * end, back, retry and close.
 */
package app.callback;

import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.ShareLogic;

import java.util.ArrayList;

public interface ShareListener {
    void onShareEnd();
    void onShareNext();
    void onShareStart();
    int getShareIndex(long l);
    RoomData getSharedRoom(long l);
    byte[] getShareIcon(long myPartyId, int size);
    void showShareChat(ChatLogData item);
    void showShareError(ShareLogic.ERROR_TYPE error);
    void showShareRoom(RoomData d);
    void showShareRooms(ArrayList<RoomData> datas);
    boolean isShared(long l);
    void showShareUsers(ArrayList<UserData> datas);
    void onShareClose();
    long getShareTime(long myPartyId);
    long getShareCount(long myPartyId);
    void onShareBack();
    void onShareRetry();
}
