/*
 * Runs the friend invitation screen against the test server for one friend and one room. Kim and
 * Leo become friends and Kim owns a single room, so the screen lists exactly one row. Leo is set
 * as the current user of the MainTabLogic the screen receives, which makes him the friend to
 * invite. Pressing the decision button with nothing chosen must show the not-selected dialog.
 * After the row is chosen, the server records Leo as invited and the completed dialog appears; its
 * OK button finishes the screen.
 */
package com.veldevo.welvorix.android.task.main.invite;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.befriend;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.idle;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.title;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import app.net.ApiEndpoints;
import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import appserver.ServerData;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J37: inviting a friend into one of my rooms; without a choice the app asks for one. */
@RunWith(RobolectricTestRunner.class)
public class FriendInvitationActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // before the app loads ApiEndpoints, which reads the server's address once
        server();
    }

    @Test
    public void theChosenRoomGetsTheFriendInvited() throws Exception {
        long kim = register("kim37", "Kim");
        long leo = register("leo37", "Leo");
        befriend(kim, leo);
        // The room is made on the server for kim37 and parsed from the reply, so its id is the one
        // the server uses for the member map checked below.
        RoomData room = RoomData.fromJSON(TestServer.post(ApiEndpoints.SET_ROOM, new JSONObject().put("login_id", "kim37")
                .put("id_text", "370001").put("name", "Jazz").put("openness", 0)).getJSONObject("data"));
        login(kim);

        // As MainTabActivity opens it from a friend's dialog (scene INVITE_FRIEND).
        MainTabLogic mainTabLogic = new MainTabLogic();
        // The current user on the logic is the friend being invited, while Kim is the account that
        // is logged in.
        mainTabLogic.currentUser = new UserData(leo, "Leo", "", "", 0);
        // LogicManager keeps the logic, and the value registerLogic returns travels as the
        // main_tab_logic extra, as the main screen hands it over.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), FriendInvitationActivity.class.getName())
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
        FriendInvitationActivity screen = Robolectric.buildActivity(FriendInvitationActivity.class, intent).setup().get();
        // The room list fills asynchronously; a count of 1 means Kim's single room has arrived.
        await(() -> screen.roomAdapter != null && screen.roomAdapter.getCount() == 1);

        screen.findViewById(R.id.decisionButton).performClick();
        await(() -> screen.dialog3 != null);
        assertEquals(screen.getString(R.string.friend_invitation_not_select_error_title), title(screen.dialog3));
        screen.dialog3.findViewById(R.id.positiveButton).performClick();

        ListView list = screen.findViewById(R.id.invitationRoomList);
        list.performItemClick(screen.roomAdapter.getView(0, null, list), 0, 0);
        screen.findViewById(R.id.decisionButton).performClick();
        // Leo's member entry only becomes ServerData.INVITED once the invite request reaches the
        // server; Integer.valueOf(...).equals keeps a missing entry (null) from being unboxed.
        await(() -> Integer.valueOf(ServerData.INVITED).equals(server().data.rooms.get(room.getId()).members.get(leo)));
        await(() -> screen.dialog3 != null);
        assertEquals(screen.getString(R.string.friend_invitation_completed_title), title(screen.dialog3));
        screen.dialog3.findViewById(R.id.positiveButton).performClick();
        // The finish requested by the dialog button runs on the main looper, so the looper is
        // drained before isFinishing is checked.
        idle();
        assertTrue(screen.isFinishing());
    }
}
