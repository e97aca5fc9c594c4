/*
 * Opens the main screen as Rita, who has two friends, and drives each friend's profile dialog. The
 * favourite button must pin Sam in the local SQLite store. The chat button must start a
 * RoomActivity for the 1:1 room the server keeps for the pair, titled with the friend's name. Each
 * room, once left, appears on the chats tab, so that list grows by one per friend.
 * MainScreenTestSupport follows the started screens and closes them after every test.
 */
package com.veldevo.welvorix.android.task.main.tab.friends;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.befriend;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.userDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.share.listeners.ChatRoomListFragment;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainScreenTestSupport;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.MainTabActivityTest;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J31, J32: a friend's profile dialog on the main screen pins the friend and opens the 1:1 room,
 * made on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendDialogTest {
    /**
     * Keeps track of the activities this test starts so it can step to the next screen and close
     * them all afterwards.
     */
    private final MainScreenTestSupport screens = new MainScreenTestSupport();

    /** The screens of this test hear no push or list update of the next one. */
    @org.junit.After
    public void closeScreens() {
        screens.close();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // before the app loads ApiEndpoints, which reads the server's address once
        server();
    }

    @Test
    public void theDialogPinsTheFriendAndOpensTheirPrivateRooms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long rita = register("rita31", "Rita");
        long sam = register("sam31", "Sam");
        long tom = register("tom31", "Tom");
        befriend(rita, sam);
        befriend(rita, tom);
        MainTabActivity main = screens.start("rita31", rita);
        // The friend list fills asynchronously; the test waits for Tom's row before tapping Sam's.
        await(() -> MainTabActivityTest.row(main, R.string.friend_fragment_list_friend, "Tom") >= 0);
        MainTabActivityTest.tap(main, R.string.friend_fragment_list_friend, "Sam");

        userDialog().findViewById(R.id.friendFavoriteButton).performClick();
        // The favourite flag is read back from the local SQLite store with the application
        // context.
        assertTrue(SqliteWrapper.getInstance().isFriendFavorite(context, sam));

        // each 1:1 room is titled with the friend's name and is on the chats tab at once
        ChatRoomListFragment chats = (ChatRoomListFragment) main.tabAdapter.fragments[1];
        long[] friends = { sam, tom };
        for (int i = 0; i < friends.length; i++) {
            String name = i == 0 ? "Sam" : "Tom";
            // Sam's dialog is still open from the tap above, so only Tom's row needs a tap.
            if (i > 0) {
                MainTabActivityTest.tap(main, R.string.friend_fragment_list_friend, name);
            }
            userDialog().findViewById(R.id.chatButton).performClick();
            // The room starts only after the server answers, so the test waits until an activity
            // has been started.
            await(() -> shadowOf(main).peekNextStartedActivity() != null);
            RoomActivity room = screens.next(main, RoomActivity.class);
            // The room's id must equal the private room the server keeps for Rita and this friend.
            assertEquals(server().data.privateRoom(rita, friends[i]).id, room.roomLogic.getRoomId());
            assertEquals(name, room.toolbar.getTitle().toString());
            room.onBackPressed();
            screens.finishTop();
            // The count is copied into a final local because the lambda cannot capture the
            // changing loop variable; it is 1 after Sam and 2 after Tom.
            int count = i + 1;
            await(() -> chats.roomListView.getChildCount() == count);
        }
        // a room with no post yet shows no date
        assertEquals("", ((TextView) chats.roomListView.getChildAt(0).findViewById(R.id.lastPostAt)).getText().toString());
        // The main screen must still be running after both rooms are closed.
        assertFalse(main.isFinishing());
    }
}
