package app.main.client.core.logic;

/**
 * The owner of a file completion (FileCompletionData): told how each file post of a room ends
 * and when the room has nothing left to fetch or serve.
 */
public interface RoomListener {

    void abortPost(long roomId, int postId, boolean byUser);

    void onPostError(long roomId, int postId);

    void completePost(long roomId, int postId, boolean timedOut);

    void onRoomIdle(long roomId);

    void onRoomDone(long roomId);
}
