/*
 * Declares the reads and writes on stored users, rooms and posts that an implementation must
 * provide, each keyed by an id or given a data object. No method declares a checked exception, so
 * failures reach callers only through return values such as saveRoomData's boolean or through
 * unchecked exceptions.
 */
package app.shared.lib.core.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store the startup loader keeps users, rooms and report state in (the splash screen,
 * over SqliteWrapper).
 */
public interface DataStoreListener {

    /** The time of the last reported post. */
    long getSavedRoomId();

    /** Stores the time of the last reported post. */
    void removeUser(long postAt);

    /** This user's posts up to the given time. */
    ArrayList<ChatLogData> loadChatLogs(long toPostAt);

    /** The latest post id stored for a room. */
    int getRoomType(long roomId);

    boolean hasRoomData(long roomId);

    void deleteRoomData(long roomId);

    void saveUserData(UserData userData);

    void saveFriends(List<UserData> friends);

    /** Marks the phone numbers that belong to recommended users. */
    void saveStringList(ArrayList<String> phoneNumbers);

    void saveBlockUser(long userId);

    void saveBeastRooms(List<Long> roomIds);

    /** The stored data of a post. */
    byte[] loadRoomIcon(long roomId, int postId);

    boolean isUserHidden(long userId);

    void saveUserDataList(UserData userData);

    /** Whether a hashed phone number is one of the contacts'. */
    boolean isNameTaken(String phoneNumber);

    int getUnreadCount(long userId);

    void updateUserStatus(long userId, boolean requested);

    /**
     * Returns a boolean so callers can tell a failed save from a successful one; what counts as
     * failure is up to the implementation.
     */
    boolean saveRoomData(DetailRoomData room);

    /** This user's position (client type) in a room. */
    int getRelationType(long roomId);

    /** The relation stored for a user, -1 when the user is not stored. */
    int getFriendRelation(long userId);

    boolean isKnownUser(long userId);
}
