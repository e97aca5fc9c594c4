/*
 * Exercises the screen that lists who passed a post on, using the shared TestServer and chat rows
 * written straight into the local SQLite store. Each test registers users, logs one in, creates a
 * room on the server and seeds its chat log. It then opens the screen through openForFirstPost,
 * taps the first listed user with pickFirstPoster and presses a button in the user dialog. One
 * test follows a friend request to the server's record; the other follows chat with a friend to a
 * finished screen whose result asks the room screen to reload. The room logic handed over in the
 * intent is read back afterwards to see which room it will open next.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room.transfer;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import app.db.SqliteWrapper;
import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J69: the users who passed a post on (type 52 posts naming it) are listed; a picked one gets a friend request. */
@RunWith(RobolectricTestRunner.class)
public class TransferUsersActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // Obtains the shared test server once, before any test in the class runs.
        TestServer.get();
    }

    @Test
    public void listsThePostersAndSendsAFriendRequest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long forwarder = RoomTestSupport.register("transfer69b");
        long other = RoomTestSupport.register("transfer69c");
        long me = RoomTestSupport.login("transfer69");
        RoomData room = RoomTestSupport.createRoom("Transfer", new JSONObject().put("openness", 1));
        long now = System.currentTimeMillis();
        // Chat rows are written in post order: post 1 is an ordinary post by me, and posts 2 and 3
        // are the forwarding posts whose text names the post they pass on.
        SqliteWrapper.getInstance().addChatData(app, ChatLogData.create(room.getId(), 1, 0, me, "a", now, "first"));
        SqliteWrapper.getInstance().addChatData(app, ChatLogData.create(room.getId(), 2, 52, forwarder, "b", now, "1"));
        SqliteWrapper.getInstance().addChatData(app, ChatLogData.create(room.getId(), 3, 52, other, "c", now, "2"));

        TransferUsersActivity screen = openForFirstPost(room);
        // Only the forwarder is listed: post 2's text "1" names post 1, while post 3's text "2"
        // names post 2, so `other` is left out.
        assertEquals(1, screen.userAdapter.getCount());
        assertEquals(forwarder, screen.userAdapter.getItem(0).getId());
        pickFirstPoster(screen);
        // The user dialog opened by the tap is found through FriendsTestSupport, not through the
        // screen.
        FriendsTestSupport.userDialog().findViewById(R.id.requestButton).performClick();
        // Waits until the server's record for the forwarder holds a request from me.
        await(() -> FriendsTestSupport.server().data.users.get(forwarder).requestsFrom.contains(me));
        // the confirmation toast comes last: waiting for it keeps it out of the next test
        await(() -> screen.getString(R.string.add_friend_complete, "transfer69b").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chattingWithAFriendPosterWithoutAPrivateRoomOpensANewOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long friend = RoomTestSupport.register("transfer69f");
        long me = RoomTestSupport.login("transfer69e");
        FriendsTestSupport.befriend(me, friend);
        SqliteWrapper.getInstance().addFriendData(app, new UserData(friend, "transfer69f", "", "", 0));
        RoomData room = RoomTestSupport.createRoom("Transfer", new JSONObject().put("openness", 1));
        long now = System.currentTimeMillis();
        SqliteWrapper.getInstance().addChatData(app, ChatLogData.create(room.getId(), 1, 0, me, "a", now, "first"));
        SqliteWrapper.getInstance().addChatData(app, ChatLogData.create(room.getId(), 2, 52, friend, "b", now, "1"));

        TransferUsersActivity screen = openForFirstPost(room);
        pickFirstPoster(screen);
        FriendsTestSupport.userDialog().findViewById(R.id.chatButton).performClick();
        // Pressing chat ends this screen; the checks below read its result only after it is
        // finishing.
        await(screen::isFinishing);
        // back on the room screen, which reloads with the 1:1 room the server made
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("reload", false));
        // The pending room is the 1:1 room the server now holds for the two users, so the chat
        // opens a new room instead of one already known.
        assertEquals(FriendsTestSupport.server().data.privateRoom(me, friend).id, screen.roomLogic.pendingRoomData.getId());
    }

    /** Opened as the room screen's controller opens it for post 1, once the posters are listed. */
    private static TransferUsersActivity openForFirstPost(RoomData room) throws Exception {
        // The room logic is loaded with the room's data before it is registered, so the screen
        // finds the room through it.
        RoomLogic roomLogic = new RoomLogic(false);
        roomLogic.setRoomData(room);
        // Each logic object is registered with LogicManager, and the value returned is put in the
        // intent for the screen to look it up by.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransferUsersActivity.class)
                .putExtra("target_room_id", room.getId()).putExtra("target_post_id", 1)
                .putExtra("room_logic", LogicManager.instance.registerLogic(roomLogic))
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(RoomTestSupport.mainTabLogic(room)));
        TransferUsersActivity screen = Robolectric.buildActivity(TransferUsersActivity.class, intent).setup().get();
        // The adapter is assigned after setup returns, so the helper waits for it before any
        // caller reads it.
        await(() -> screen.userAdapter != null);
        return screen;
    }

    private static void pickFirstPoster(TransferUsersActivity screen) {
        ListView list = screen.findViewById(R.id.userList);
        // Robolectric builds no child views for a ListView until populateItems, so getChildAt(0)
        // would be null without it.
        shadowOf(list).populateItems();
        // Clicks position 0 with id 0, the first listed user.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }
}
