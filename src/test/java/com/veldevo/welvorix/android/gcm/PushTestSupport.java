/*
 * Static helpers shared by the push, reminder, delayed-delivery and call tests. login resets the
 * store singletons and sets the user, so the next getInstance opens a store for that user.
 * joinRoom and chatPost build the room and the payload the service expects, and receive runs the
 * service and drains the main looper. lastPushTo, notifications and opens read back what the
 * server replacement and Robolectric's shadows recorded. Call login before joinRoom, since
 * joinRoom writes through whatever store getInstance returns.
 */
package com.veldevo.welvorix.android.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.db.SqliteWrapper;
import app.net.TestServer;

import appserver.ServerData;

import com.google.firebase.messaging.RemoteMessage;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A logged-in user with a local store, and pushes handed to the FCM service as the host hands them. */
public final class PushTestSupport {
    private PushTestSupport() {
    }

    /** A new process with a login: the store key is known and the user is loaded. */
    public static SqliteWrapper login(long userId) {
        // The store key is set before the singletons are cleared, so the store opened next is
        // built with it.
        SqliteWrapper.sqlitePassword = "push-key";
        // Both the wrapper and its helper are dropped; if either stayed, the previous user's store
        // could be reused.
        SqliteWrapper.instance = null;
        SqliteWrapper.DatabaseHelper.instance = null;
        // The user id is set before getInstance, so the new store is built once the user is known.
        MainUserData.getInstance().setUserId(userId);
        return SqliteWrapper.getInstance();
    }

    /** A group room (openness 1) the user has joined, with post notifications on. */
    public static void joinRoom(long roomId, String name) {
        // The second argument is a text id made from the room id: room 51 gives "900051".
        SqliteWrapper.getInstance().addRoomData(context(), new DetailRoomData(roomId, "" + (900000 + roomId), name, 1, 2, 10, 0L, "",
                false, false, false, false, "", "", 0, 0, 0, 1, 0));
    }

    /** A chat post (type 0) as the server sends it: the payload JSON under the data key "default". */
    public static JSONObject chatPost(long roomId, int postId, long postBy, String userName, String text, String roomName) throws Exception {
        // post_at is the current time, so posts made in turn carry rising times; a caller can
        // override it with a later put, because put replaces the key.
        return new JSONObject().put("post_type", 0).put("room_id", roomId).put("post_id", postId).put("post_by", postBy)
                .put("post_user_name", userName).put("post_at", System.currentTimeMillis()).put("mask", 0)
                .put("post_content", text).put("text_size", 0).put("dr_time", 0).put("dr_type", 0)
                .put("source_id", -1).put("source_name", "").put("room_name", roomName);
    }

    /** Hands the payload to a running FCM service and lets its UI-thread work run. */
    public static void receive(JSONObject payload) {
        // A new service for each push; setupService runs its create step before the message is
        // handed over.
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("default", payload.toString()).build());
        // Work the service posted to the main thread runs before the caller checks the store or
        // the notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last push the server replacement handed to the push service for this user. */
    public static JSONObject lastPushTo(long userId) throws Exception {
        ServerData data = TestServer.get().data;
        // The scan runs under the lock on data, so any code locking the same object cannot change
        // the list during it.
        synchronized (data) {
            List<ServerData.Outgoing> pushes = data.outgoing("push");
            // Scanned from the end, so the newest matching push wins when several went to the same
            // user.
            for (int i = pushes.size() - 1; i >= 0; i--) {
                // optLong gives 0 when target_user_id is missing, so such a push never matches a
                // nonzero user id.
                if (pushes.get(i).data.optLong("target_user_id") == userId) return pushes.get(i).data;
            }
        }
        // An AssertionError makes a missing push show up as a test failure rather than as a null
        // in the caller.
        throw new AssertionError("no push to " + userId);
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen a notification opens. */
    public static Intent opens(Notification notification) {
        // The PendingIntent's shadow keeps the Intent the PendingIntent was made from.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
