/*
 * Requests up to five posts of a room, counting down from a starting post id, and stops before
 * reaching the value the cache store reports for that room. A retry counter on the
 * StartupDataLoader caps the number of requests.
 */
package app.welvorix.callback;

import java.util.ArrayList;

public class RoomPostTask implements Runnable {
    private final long roomId;
    private final int startPostId;
    private final long userId;

    private final StartupDataLoader room;

    public RoomPostTask(StartupDataLoader c, long roomId, int startPostId, long userId){
        this.room = c;
        this.roomId = roomId;
        this.startPostId = startPostId;
        this.userId = userId;
    }

    @Override
    public void run() {
        // The cache value is floored at 0; e.g. startPostId 12 with value 9 yields posts 12, 11,
        // 10.
        int lastReadPost = Math.max(0, this.room.cacheStore.getRoomType(this.roomId));
        ArrayList<Integer> newPosts = new ArrayList<Integer>();
        for(int post = this.startPostId; post > lastReadPost; post--){
            newPosts.add(post);
            // Caps a batch at five; e.g. startPostId 20 with value 3 yields 20, 19, 18, 17, 16.
            if (newPosts.size() >= 5) {
                break;
            }
        }
        // The retry counter is read and incremented under the cacheStore lock, so concurrent tasks
        // cannot both pass the limit of 20 on the same count.
        synchronized (this.room.cacheStore) {
            if (!newPosts.isEmpty() && this.room.retryCount < 20) {
                WelvorixLogic.getInstance().requestPosts(this.userId, roomId, newPosts, false, null);
                this.room.retryCount++;
            }
        }
    }
}
