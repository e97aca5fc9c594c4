/*
 * Feeds push payloads to MyFcmListenerService through PushTestSupport and checks the results: the
 * local store, posted notifications with their channel, text and open intent, the popup activity,
 * and packets on the app's bus. Each test logs in its own user id and joins its own room ids, so
 * stored data from one test does not match another's checks. The last test goes through the server
 * replacement: API posts there queue pushes, lastPushTo picks the newest one for the user, and
 * receive hands it to the service as a device would.
 */
package com.veldevo.welvorix.android.gcm;

import static com.veldevo.welvorix.android.gcm.PushTestSupport.chatPost;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.context;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.joinRoom;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.lastPushTo;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.login;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.notifications;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.opens;
import static com.veldevo.welvorix.android.gcm.PushTestSupport.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import app.db.SqliteWrapper;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.notify.ImageLoaderHolder;

import appserver.ServerData;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.otto.Subscribe;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.core.data.ChatLogData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J105–J107: pushes handed to the FCM service as the host hands them. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    /**
     * The server replacement must be up before the first test; starting it here keeps that step
     * out of each test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.get();
    }

    /** What the screens hear on the app's bus. */
    public static class Packets {
        /**
         * Filled in arrival order, so get(0) is the first packet posted.
         */
        public final List<GCMPacketData> got = new ArrayList<>();

        /**
         * Otto calls this for each GCMPacketData posted while the instance is registered.
         */
        @Subscribe
        public void onGCMReceived(GCMPacketData packet) {
            got.add(packet);
        }
    }

    @Test
    public void chatPostIsStoredAndItsNotificationOpensTheRoom() throws Exception {
        SqliteWrapper store = login(7001L);
        joinRoom(51L, "Book club");
        receive(chatPost(51L, 3, 7002L, "Ann", "See you at eight", "Book club"));

        ChatLogData stored = store.getChatLog(context(), 51L, 3);
        assertNotNull(stored);
        assertEquals("See you at eight", stored.getPostContent());

        // notifications() lists every notification the shadow manager holds; the first one is the
        // chat post's.
        Notification notification = notifications().get(0);
        // Only the prefix is checked, so any suffix on the channel id is accepted.
        assertTrue(notification.getChannelId().startsWith("ch_post"));
        assertEquals("Book club", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the sender's name and the post content joined by a colon, with no space.
        assertEquals("Ann:See you at eight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent room = opens(notification);
        assertEquals(MainTabActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(51L, room.getLongExtra("room_id", -1L));
        assertTrue(room.getBooleanExtra("from_gcm", false));
        // the app is not on screen, so the popup comes up too
        Intent popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), popup.getComponent().getClassName());
    }

    @Test
    public void postInAMutedRoomIsStoredWithoutNotification() throws Exception {
        SqliteWrapper store = login(7011L);
        joinRoom(52L, "Quiet");
        // Post notifications for room 52 are turned off after joinRoom turned them on, and before
        // the push arrives.
        store.setNotifyEnabled(context(), 52L, false);
        receive(chatPost(52L, 1, 7012L, "Ben", "psst", "Quiet"));

        assertNotNull(store.getChatLog(context(), 52L, 1));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushWithoutAPayloadIsIgnored() throws Exception {
        login(7041L);
        joinRoom(54L, "Empty");
        // The text sits under the data key "message" rather than "default", so there is no payload
        // where the service looks and nothing is notified.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(
                new RemoteMessage.Builder("app@fcm.googleapis.com").addData("message", "hello").build());

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void friendRequestAddsTheRequesterAndRefreshesTheFriendList() throws Exception {
        SqliteWrapper store = login(7021L);
        Packets packets = new Packets();
        // Registered on the shared bus only around the push; the finally unregisters even if
        // receive throws, so the subscriber does not linger into later tests.
        ImageLoaderHolder.loader.register(packets);
        try {
            // Post type 18 carries a friend request; no room is joined because the request names
            // only the requester.
            receive(new JSONObject().put("post_type", 18).put("post_by", 7022L).put("post_user_name", "Cleo"));
        } finally {
            ImageLoaderHolder.loader.unregister(packets);
        }

        assertEquals("Cleo", store.getFriendName(context(), 7022L));
        assertEquals(4, store.getUserData(context(), 7022L, "").getRelation());
        assertEquals(1L, store.getRequestedFriendCount(context()));
        assertEquals(18, packets.got.get(0).type);
        Notification notification = notifications().get(0);
        assertTrue(notification.getChannelId().startsWith("ch_request"));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Cleo"));
    }

    @Test
    public void wakeUpTellsWhoSentWhat() throws Exception {
        login(7031L);
        joinRoom(53L, "Trip");
        // A wake-up push is keyed by notification_type instead of being a chat post; with
        // post_type 4 the expected text is the wakeup_image string.
        receive(new JSONObject().put("notification_type", "wakeup").put("user_id", 7032L).put("user_name", "Dan")
                .put("room_id", 53L).put("post_type", 4));

        Notification notification = notifications().get(0);
        // Compared with the formatted resource string, so the check holds in whatever locale the
        // test runs.
        assertEquals(context().getString(com.veldevo.welvorix.android.R.string.notification_type_wakeup_image, "Dan"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(53L, opens(notification).getLongExtra("room_id", -1L));
    }

    /** J106: a friend request and a room invitation, as the server replacement pushes them, are stored and notified. */
    @Test
    public void serverFriendRequestAndRoomInvitationAreStoredAndNotified() throws Exception {
        // Both users and the room are made on the server replacement, which hands out their ids.
        ServerData data = TestServer.get().data;
        ServerData.User me = data.newUser();
        ServerData.User hal = data.newUser();
        hal.name = "Hal";
        ServerData.Room room = data.newRoom();
        // Openness 1, the same value joinRoom gives a group room.
        room.openness = 1;
        // Hal is the room's host, so the invitation comes from a member.
        room.members.put(hal.id, ServerData.HOST);
        SqliteWrapper store = login(me.id);

        // The server handles the friend add and queues a push for me; lastPushTo then takes the
        // newest push addressed to that id.
        TestServer.post(ApiEndpoints.ADD_FRIEND, new JSONObject().put("user_id", hal.id).put("friend_id", me.id));
        receive(lastPushTo(me.id));
        assertEquals("Hal", store.getFriendName(context(), hal.id));
        assertEquals(1L, store.getRequestedFriendCount(context()));

        TestServer.post(ApiEndpoints.FRIEND_INVITE, new JSONObject().put("user_id", hal.id).put("invited_user_id", me.id)
                .put("room_id", room.id));
        receive(lastPushTo(me.id));
        // The invitation sets the stored system setting ResetRoomListChecker to 1.
        assertEquals(1L, store.getSystemSettingValue(context(), "ResetRoomListChecker"));
        Notification invitation = notifications().get(0);
        assertEquals(context().getString(R.string.room_invitation_message, "Hal"),
                invitation.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(room.id, opens(invitation).getLongExtra("room_id", -1L));
    }
}
