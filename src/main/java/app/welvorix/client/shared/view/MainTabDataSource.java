/*
 * Declares what the main tab logic asks of and reports to its host. The queries are keyed by a
 * room or user id: state, availability, block state, client type, chat logs and stamp images by
 * index. The rest are actions on a room by id and callbacks carrying updated room ids, users,
 * daily messages, room detail and a recover result.
 */
package app.welvorix.client.shared.view;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * What the main tab logic answers about the rooms, users and stamps on this device.
 */
public interface MainTabDataSource {
    long getCurrentRoomId();
    void onRoomIdsUpdated(List<Long> roomIds);
    void onUserDataChanged(UserData data);
    void onMessagesUpdated(ArrayList<String> dailyMessages);
    boolean updateRoomDetail(DetailRoomData data);
    int getClientType(long id);
    byte[] getStampImage(long id, int index);
    int getRoomState(long id);
    boolean isRoomAvailable(long id);
    void selectRoom(long id);
    int getUserBlockState(long id);
    void refreshRoom(long id);
    void clearRoom(long id);
    ArrayList<ChatLogData> getChatLogs(long id);
    boolean containsRoom(long id);
    boolean containsKey(String key);
    void onUsersUpdated(List<UserData> users);
    void onRoomResult(long recoverId, boolean success);
}
