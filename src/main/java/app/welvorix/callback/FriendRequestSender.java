/*
 * Starts a friend request POST and keeps its state in static fields: a guard flag, the listener to
 * notify, the request key and the friend id. The guard blocks a second request while one is in
 * flight. Reply handlers in this package, such as CreatePrivateRoomHandler, clear the guard and
 * call the stored listener.
 */
package app.welvorix.callback;

import app.model.RoomListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import com.veldevo.welvorix.core.MainUserData;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestSender {

    public static boolean isRequesting;
    public static RoomListener callback;
    public static String requestKey;
    public static long friendId;

    /**
     * How long to wait before creating the private room again when the server asks to retry (301).
     */
    public static final long waitTime = 1000L;

    public static void sendFriendRequest(String requestKey, long friendId, RoomListener callback) {
        // A call made while a request is pending returns at once, without any listener call, and
        // its arguments are discarded.
        if (isRequesting) {
            return;
        }
        isRequesting = true;
        // These values are stored before the request is sent, so reply handlers can read them
        // through the statics.
        FriendRequestSender.callback = callback;
        FriendRequestSender.requestKey = requestKey;
        FriendRequestSender.friendId = friendId;

        PostRequest asyncRequest = RequestFactory.createPostRequest(new CreateRoomCallback());

        JSONObject map = new JSONObject();
        try {
            map.put("user_id", MainUserData.getInstance().userId);
            map.put("friend_id", FriendRequestSender.friendId);
            // The body carries user_id, friend_id and res_code 1, and addCommonParams adds the
            // shared parameters to the same object.
            map.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(map);
        } catch (JSONException e) {
            // JSON errors are rethrown unchecked and are not reported through the listener.
            throw new RuntimeException(e);
        }

        ImageRequest endpoint = ApiEndpoints.friendRequest;
        String body = map.toString();
        ((AsyncPostRequest) asyncRequest).execute(endpoint, body);
    }
}
