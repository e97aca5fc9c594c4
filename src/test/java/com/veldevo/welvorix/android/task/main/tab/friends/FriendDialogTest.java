package com.veldevo.welvorix.android.task.main.tab.friends;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.befriend;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.idle;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.userDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.db.SqliteWrapper;
import app.net.ApiEndpoints;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.LoginLogic;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J31, J32: a friend's profile dialog on the main screen pins the friend and opens the 1:1 room,
 * made on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendDialogTest {
    private org.robolectric.android.controller.ActivityController<MainTabActivity> mainScreen;

    /** The main screen of this test hears no push or list update of the next one. */
    @org.junit.After
    public void closeMainScreen() {
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // before the app loads ApiEndpoints, which reads the server's address once
        server();
    }

    @Test
    public void theDialogPinsTheFriendAndOpensTheirPrivateRoom() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long rita = register("rita31", "Rita");
        long sam = register("sam31", "Sam");
        befriend(rita, sam);
        login(rita);
        UserData samData = new UserData(sam, "Sam", "", "", 0);
        SqliteWrapper.getInstance().addFriendData(context, samData);

        MainTabActivity main = openMain();
        main.showUserDialog(samData, false);
        await(() -> userDialog() != null);

        userDialog().findViewById(R.id.friendFavoriteButton).performClick();
        assertTrue(SqliteWrapper.getInstance().isFriendFavorite(context, sam));

        userDialog().findViewById(R.id.chatButton).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals("com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity", room.getComponent().getClassName());
        assertNotNull(server().data.privateRoom(rita, sam));
        assertEquals(server().data.privateRoom(rita, sam).id, room.getLongExtra("room_id", -1));
        assertFalse(main.isFinishing());
        idle();
    }

    /** As the splash screen opens it after the login. */
    private MainTabActivity openMain() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), MainTabActivity.class.getName())
                .putExtra("login_logic", LogicManager.instance.registerLogic(new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener())));
        mainScreen = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        return mainScreen.get();
    }
}
