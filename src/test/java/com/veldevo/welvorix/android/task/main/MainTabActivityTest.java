/*
 * Robolectric tests of MainTabActivity opened the way the splash screen or a notification opens
 * it, against the shared server that FriendsTestSupport provides. Each test seeds users, rooms,
 * friendships and requests straight into the server's data or through TestServer.post, then start
 * builds the main screen from the intent MainScreenTestSupport.launch returns and idles the main
 * looper. Server answers and pushes arrive asynchronously, so checks poll through await, and
 * PushTestSupport delivers pushes as if they had come in. The main screen and any room screen are
 * kept in fields so closeMainScreen destroys them after every test. row and tap find users on the
 * friends tab (fragments[0]); the casts use fragments[1] for chats, [2] for rooms and [3] for the
 * others grid.
 */
package com.veldevo.welvorix.android.task.main;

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

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import app.contacts.ContactSync;
import app.db.SqliteWrapper;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.share.listeners.ChatRoomListFragment;
import app.welvorix.callback.WelvorixLogic;
import appserver.ServerData;
import call.control.CallManager;
import core.net.LinkcastLogic;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.AppLauncher;
import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.data.AndroidUserData;
import com.veldevo.welvorix.android.gcm.NotificationActivity;
import com.veldevo.welvorix.android.gcm.PushTestSupport;
import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.android.task.call.CallActivityTest;
import com.veldevo.welvorix.android.task.call.CallService;
import com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport;
import com.veldevo.welvorix.android.task.main.tab.friends.MainTabFriendFragment;
import com.veldevo.welvorix.android.task.main.tab.friends.unblock.UnblockUserActivity;
import com.veldevo.welvorix.android.task.main.tab.others.account.AccountSettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.coin.CoinChargeActivity;
import com.veldevo.welvorix.android.task.main.tab.others.gift.PresentHistoryActivity;
import com.veldevo.welvorix.android.task.main.tab.others.help.FAQActivity;
import com.veldevo.welvorix.android.task.main.tab.others.information.InformationActivity;
import com.veldevo.welvorix.android.task.main.tab.others.invite.InviteActivity;
import com.veldevo.welvorix.android.task.main.tab.others.news.NewsActivity;
import com.veldevo.welvorix.android.task.main.tab.others.notification.NotifySettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.paint.PaintSettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SettingSoundSelectActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.StampShopActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.MainTabRoomFragment;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.michaldabski.filemanager.folders.FolderActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * J17–J25, J30, J33–J35, J104, J106: the main screen with its friends, room and others tabs, friend
 * requests, blocks, received stamps, the invite dialogs and the tutorial, as the splash screen or
 * a notification opens it for a user the server replacement knows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    /**
     * The application context, used for package manager lookups and the local store.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by every start call; a test that starts the screen twice destroys the first one itself
     * before the second start.
     */
    private org.robolectric.android.controller.ActivityController<MainTabActivity> mainScreen;
    /**
     * Set only by tests that open a room screen, so only they need its teardown.
     */
    private org.robolectric.android.controller.ActivityController<RoomActivity> roomScreen;

    /** The main screen of this test hears no push or list update of the next one. */
    @org.junit.After
    public void closeMainScreen() {
        if (roomScreen != null) {
            roomScreen.pause().stop().destroy();
            // The call logic left in the CallManager singleton is cleared together with the room
            // screen, so the next test does not find it.
            CallManager.getInstance().setCallLogic(null);
        }
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // before the app loads ApiEndpoints, which reads the server's address once
        server();
    }

    // ---- J17 ----

    @Test
    public void theListsLoadWithBadgesAndTheNotifiedRoomOpens() throws Exception {
        long mia = register("mia17", "Mia");
        long ned = register("ned17", "Ned");
        // A pending request from Ned placed directly in Mia's server data; it becomes the friends
        // tab badge.
        server().data.users.get(mia).requestsFrom.add(ned);
        // GUEST membership lists Jazz as a joined room, while INVITED on Attic gives the rooms tab
        // its invitation badge.
        ServerData.Room jazz = room("Jazz", ned, mia, ServerData.GUEST);
        jazz.iconPath = "/jazz17";
        // The server's image for the path "/jazz17" is stored under "jazz17", without the slash.
        server().data.images.put("jazz17", new byte[] {1, 2, 3});
        room("Attic", ned, mia, ServerData.INVITED);
        // The same extras a notification carries, so the main screen opens the room by itself.
        MainTabActivity main = start("mia17", mia, new Intent().putExtra("room_id", jazz.id).putExtra("from_gcm", true));
        // the room's downloaded icon is kept under the room, so the next start finds it and fetches it no more
        await(() -> jazz.iconPath.equals(WelvorixLogic.getInstance().eventHandler.getCachedRoomIconPath(jazz.id)));
        // peek leaves the intent in place for the getNextStartedActivity call that follows.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(jazz.id, room.getLongExtra("room_id", -1));
        assertTrue(room.getBooleanExtra("from_gcm", false));
        // resolveActivity returns null for a screen the manifest does not declare.
        assertNotNull(context.getPackageManager().resolveActivity(room, 0));
        // a request on the friends tab, an invitation on the rooms tab
        assertEquals(View.VISIBLE, badge(main, 0));
        assertEquals(View.VISIBLE, badge(main, 2));

        // every scene but a call (it needs a live call session) and the unused CHILD_CLONE starts a screen the app declares
        for (MainTabLogic.NEXT_SCENE scene : MainTabLogic.NEXT_SCENE.values()) {
            if (scene != MainTabLogic.NEXT_SCENE.PHONE && scene != MainTabLogic.NEXT_SCENE.CHILD_CLONE) {
                // Each scene starts one activity, which getNextStartedActivity consumes before the
                // next scene.
                main.moveToScene(scene);
                assertNotNull(scene.name(), context.getPackageManager().resolveActivity(shadowOf(main).getNextStartedActivity(), 0));
            }
        }

        // a notification tapped while the main screen is up (singleTop) opens its room at once
        main.onNewIntent(new Intent().putExtra("room_id", jazz.id).putExtra("from_gcm", true));
        assertEquals(jazz.id, shadowOf(main).getNextStartedActivity().getLongExtra("room_id", -1));
    }

    /** J17: with the server's phone number check on, the engine server names a contact who uses the app, who is asked to be a friend. */
    @Test
    public void aContactWhoUsesTheAppIsFoundThroughTheEngineServerAndAsked() throws Exception {
        long ola = register("ola17", "Ola");
        long pia = register("pia17", "Pia");
        // Ola's phone is stored in the same encrypted form the app makes of the contact's number
        // below.
        server().data.users.get(ola).phone = new PlatformWrapper().getHashedTextEncrypter("+819011112222");
        login(pia);
        SqliteWrapper.getInstance().addPhoneNumber(context, "Ola", "+819011112222", "ola-1");
        // The local contact's number is encrypted so the contact check has encrypted numbers to
        // send.
        ContactSync.INSTANCE.encryptStoredNumbers(context);
        // The flag is set only after the contact is stored and is reset in finally, since later
        // tests share the server.
        server().data.config.put("phone_number_check", true);
        try {
            start("pia17", pia, new Intent());
            await(() -> server().data.users.get(ola).requestsFrom.contains(pia));
        } finally {
            server().data.config.put("phone_number_check", false);
        }
    }

    // ---- J105 ----

    @Test
    public void aPostNotificationTappedAfterTheProcessEndedOpensItsRoomWithThePost() throws Exception {
        long ivy = register("ivy105", "Ivy");
        long jon = register("jon105", "Jon");
        ServerData.Room club = room("Club", jon, ivy, ServerData.GUEST);
        // The first start leaves Ivy's rooms, Club among them, in the local store.
        start("ivy105", ivy, new Intent());   // an earlier run left the room on the device
        // The main screen is destroyed so the push finds the app in the background.
        mainScreen.pause().stop().destroy();
        PushTestSupport.receive(PushTestSupport.chatPost(club.id, 1, jon, "Jon", "Meet at noon", "Club"));
        // the app is in the background: the push also wakes the screen with its popup
        assertEquals(NotificationActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The intent the first notification opens when tapped.
        Intent tapped = PushTestSupport.opens(PushTestSupport.notifications().get(0));

        // the process ended: nothing it held is left
        AllBaseActivity.loginLogic = null;
        SqliteWrapper.instance = null;
        SqliteWrapper.DatabaseHelper.instance = null;
        org.robolectric.android.controller.ActivityController<MainTabActivity> cold = Robolectric.buildActivity(MainTabActivity.class, tapped).setup();
        // Started with no login, the main screen finishes at once and forwards its intent to the
        // splash screen.
        assertTrue(cold.get().isFinishing());
        Intent splash = shadowOf(cold.get()).getNextStartedActivity();
        cold.pause().stop().destroy();
        // The forwarded intent becomes the launch extras, so the notification's room id passes
        // through the splash to the new main screen.
        MainTabActivity main = start("ivy105", ivy, splash);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(club.id, opened.getLongExtra("room_id", -1));
        assertTrue(opened.getBooleanExtra("from_gcm", false));
        // Kept in roomScreen so closeMainScreen destroys it after the test.
        roomScreen = Robolectric.buildActivity(RoomActivity.class, opened).setup();
        RoomActivity screen = roomScreen.get();
        assertEquals(club.id, screen.roomLogic.getRoomId());
        // The room shows exactly one post, the one the push carried, loaded after the cold start.
        await(() -> screen.chatAdapter.getItemCount() == 1 && "Meet at noon".equals(screen.chatAdapter.getChatLog(0).getPostContent()));
    }

    // ---- J18, J19 ----

    @Test
    public void theRoomsTabFiltersOpensAndRefusesAnInvitation() throws Exception {
        long oli = register("oli18", "Oli");
        long pam = register("pam18", "Pam");
        ServerData.Room jazz = room("Jazz", pam, oli, ServerData.GUEST);
        room("Blues", pam, oli, ServerData.GUEST);
        ServerData.Room attic = room("Attic", pam, oli, ServerData.INVITED);
        MainTabActivity main = start("oli18", oli, new Intent());
        // fragments[2] is the rooms tab.
        MainTabRoomFragment rooms = (MainTabRoomFragment) main.tabAdapter.fragments[2];
        // the tab's lists are shared by every main screen of the process: the earlier one's rooms show until this one's come
        await(() -> rooms.roomAdapter.getGroupCount() == 2 && rooms.roomAdapter.getChildrenCount(0) + rooms.roomAdapter.getChildrenCount(1) == 3);

        // The search "jaz" leaves one group with Jazz only, so child (0, 0) is Jazz.
        rooms.searchView.setQuery("jaz", false);
        idle();
        ExpandableListView list = rooms.roomListView;
        assertEquals(1, rooms.roomAdapter.getGroupCount());
        assertEquals(1, rooms.roomAdapter.getChildrenCount(0));
        // The click goes to the flat list position of child (0, 0), which the list needs because
        // groups also take positions.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(jazz.id, opened.getLongExtra("room_id", -1));

        // With the query cleared, child (0, 0) is the invitation to Attic, as the wait below
        // relies on.
        rooms.searchView.setQuery("", false);
        idle();
        final ContextMenu.ContextMenuInfo invited = new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(0, 0), 0);
        // onContextItemSelected reads the row from getMenuInfo, so the menu item is made to return
        // the prepared info with no view.
        rooms.onContextItemSelected(new RoboMenuItem(R.id.denial) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return invited;
            }
        });
        // Refusing removes Oli from Attic on the server and leaves one group holding Jazz and
        // Blues.
        await(() -> !attic.members.containsKey(oli) && rooms.roomAdapter.getGroupCount() == 1);
        assertEquals(2, rooms.roomAdapter.getChildrenCount(0));
    }

    // ---- J77 ----

    @Test
    public void theChatsTabListsOneToOneRoomsAndTheRoomMenuCallsTheFriend() throws Exception {
        long amy = register("amy77", "Amy");
        long bo = register("bo77", "Bo");
        long cy = register("cy77", "Cy");
        ServerData.Room withBo = privateRoom(amy, bo);
        // Amy has two 1:1 rooms and one group room.
        privateRoom(amy, cy);
        room("Choir", bo, amy, ServerData.GUEST);
        MainTabActivity main = start("amy77", amy, new Intent());
        ChatRoomListFragment chats = (ChatRoomListFragment) main.tabAdapter.fragments[1];
        MainTabRoomFragment rooms = (MainTabRoomFragment) main.tabAdapter.fragments[2];
        // both rows laid out on the chats tab, the group room on the rooms tab
        await(() -> chats.roomListView.getChildCount() == 2);
        assertEquals(1, rooms.roomAdapter.getChildrenCount(0));

        // The chats adapter's order is not fixed, so the row of the room with Bo is looked up.
        int row = chats.adapter.getItem(0).getId() == withBo.id ? 0 : 1;
        chats.roomListView.performItemClick(chats.roomListView.getChildAt(row), row, row);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(withBo.id, opened.getLongExtra("room_id", -1));
        // Granted before the room screen is built, since a call started from it uses the
        // microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        roomScreen = Robolectric.buildActivity(RoomActivity.class, opened).setup();
        // two calls from one visit each ring Bo
        for (int call = 0; call < 2; call++) {
            ring(bo, withBo);
        }
    }

    /** The room screen's call menu calls the friend; the call rings her with its post in the room, and is hung up. */
    private void ring(long bo, ServerData.Room withBo) throws Exception {
        shadowOf(roomScreen.get()).clickMenuItem(R.id.action_call_phone);
        await(() -> CallManager.getInstance().getCallLogic() != null);
        CallLogic call = CallManager.getInstance().getCallLogic();
        // The call made from the 1:1 room is to Bo.
        assertEquals(bo, call.opponentId);
        // The call starts CallService first, then the call screen.
        assertEquals(CallService.class.getName(), shadowOf(roomScreen.get()).getNextStartedService().getComponent().getClassName());
        Intent calling = shadowOf(roomScreen.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), calling.getComponent().getClassName());
        // The caller's screen is opened from the intent the room screen started.
        org.robolectric.android.controller.ActivityController<CallActivity> callScreen = CallActivityTest.openScreen(calling);
        callScreen.windowFocusChanged(true);   // the caller's thumb slides right: the call is sent
        // Waits until the call has an id and the call's post, of type 33, is among the room's
        // latest ten local posts.
        await(() -> call.callId != null && SqliteWrapper.getInstance().getChatLogs(context, withBo.id, 10, 0L, Long.MAX_VALUE)
                .stream().anyMatch(post -> post.getPostType() == 33));
        // The push to Bo is a CALL notification naming the room and the server's latest post id
        // for that room.
        JSONObject ring = PushTestSupport.lastPushTo(bo);
        assertEquals(CallLogic.NOTIFY_TYPE.CALL.index, ring.getInt("type"));
        assertEquals(withBo.id, ring.getLong("room_id"));
        assertEquals(withBo.postId, ring.getInt("post_id"));
        // The call is ended as a user would end it, and the screen is destroyed only after the
        // call is HUNG_UP.
        callScreen.get().finishCall(CallLogic.FINISH_CALL_REASON.UI_OPERATION);
        await(() -> call.callState == CallLogic.CALL_STATE.HUNG_UP);
        callScreen.pause().stop().destroy();
    }

    // ---- J05, J112 ----

    @Test
    public void aNewNetworkReconnectsAndResendsAPendingFriendRequest() throws Exception {
        long kim = register("kim05", "Kim");
        long lee = register("lee05", "Lee");
        MainTabActivity main = start("kim05", kim, new Intent());
        // The current engine handle is recorded once the first connection is made, so a new one
        // can be told apart.
        await(() -> LinkcastLogic.getInstance().welvorixHandle != 0L);
        long engine = LinkcastLogic.getInstance().welvorixHandle;
        // a request to Lee that did not go through, kept to be sent again
        SqliteWrapper.getInstance().addResendFriendRequest(context, lee);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected Wi-Fi network before the connectivity broadcast is sent,
        // so receivers see a network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The kept request reaches the server after the network change.
        await(() -> server().data.users.get(lee).requestsFrom.contains(kim));
        // A handle different from the first shows the engine reconnected.
        await(() -> LinkcastLogic.getInstance().welvorixHandle != 0L && LinkcastLogic.getInstance().welvorixHandle != engine);
        // The resend is over by the time both waits have passed.
        assertFalse(main.resendInProgress);
    }

    // ---- J20, J30, J34, J106 ----

    @Test
    public void threeRequestsAreListedTwoAcceptedAndOneRefused() throws Exception {
        long ada = register("ada20", "Ada");
        long ben = register("ben20", "Ben");
        long cal = register("cal20", "Cal");
        long dan = register("dan20", "Dan");
        // Requests from Ben and Dan exist before the start, so they load with the lists.
        TestServer.post(ApiEndpoints.ADD_FRIEND, new JSONObject().put("user_id", ben).put("friend_id", ada));
        TestServer.post(ApiEndpoints.ADD_FRIEND, new JSONObject().put("user_id", dan).put("friend_id", ada));
        MainTabActivity main = start("ada20", ada, new Intent());
        await(() -> row(main, R.string.friend_fragment_approval, "Ben") >= 0);
        // the second request comes by push while the main screen is up
        TestServer.post(ApiEndpoints.ADD_FRIEND, new JSONObject().put("user_id", cal).put("friend_id", ada));
        // The push the server sent for Cal's request is delivered as though it had arrived while
        // the screen is up.
        PushTestSupport.receive(PushTestSupport.lastPushTo(ada));
        await(() -> row(main, R.string.friend_fragment_approval, "Cal") >= 0);

        tap(main, R.string.friend_fragment_approval, "Ben");
        // In the profile dialog of a request, requestButton accepts it.
        userDialog().findViewById(R.id.requestButton).performClick();
        // The friendship is recorded for both users on the server.
        await(() -> server().data.users.get(ada).friends.contains(ben) && server().data.users.get(ben).friends.contains(ada));
        // each accepted user moves from the requests to the friends at once
        await(() -> row(main, R.string.friend_fragment_list_friend, "Ben") >= 0 && row(main, R.string.friend_fragment_approval, "Ben") < 0);
        tap(main, R.string.friend_fragment_approval, "Dan");
        userDialog().findViewById(R.id.requestButton).performClick();
        await(() -> row(main, R.string.friend_fragment_list_friend, "Dan") >= 0 && row(main, R.string.friend_fragment_approval, "Dan") < 0);

        tap(main, R.string.friend_fragment_approval, "Cal");
        // rejectButton opens a confirmation; after idling, userDialog() finds that confirmation
        // and its positive button.
        userDialog().findViewById(R.id.rejectButton).performClick();
        idle();
        userDialog().findViewById(R.id.positiveButton).performClick();
        // A refusal blocks Cal on the server, removes his request and is recorded in the local
        // store too.
        await(() -> server().data.users.get(ada).blocks.contains(cal) && !server().data.users.get(ada).requestsFrom.contains(cal));
        await(() -> SqliteWrapper.getInstance().isFriendBlocked(context, cal));
    }

    // ---- J33, J35 ----

    @Test
    public void aBlockedFriendStaysBlockedAfterAStartAndIsUnblocked() throws Exception {
        long dot = register("dot33", "Dot");
        long eli = register("eli33", "Eli");
        befriend(dot, eli);
        MainTabActivity first = start("dot33", dot, new Intent());
        await(() -> row(first, R.string.friend_fragment_list_friend, "Eli") >= 0);
        tap(first, R.string.friend_fragment_list_friend, "Eli");
        userDialog().findViewById(R.id.rejectButton).performClick();
        idle();
        userDialog().findViewById(R.id.positiveButton).performClick();
        // The block reaches both the server and the local store before the screen is closed.
        await(() -> server().data.users.get(dot).blocks.contains(eli) && SqliteWrapper.getInstance().isFriendBlocked(context, eli));
        // The first screen is destroyed before the second start replaces mainScreen.
        mainScreen.pause().stop().destroy();

        // the next start lists Eli again, still blocked; his dialog leads to the blocked users
        MainTabActivity main = start("dot33", dot, new Intent());
        await(() -> row(main, R.string.friend_fragment_list_friend, "Eli") >= 0);
        tap(main, R.string.friend_fragment_list_friend, "Eli");
        // A blocked friend's dialog offers the blocked-users list.
        userDialog().findViewById(R.id.seeRejectButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        UnblockUserActivity screen = Robolectric.buildActivity(UnblockUserActivity.class, next).setup().get();
        ListView list = screen.findViewById(R.id.unblockUserList);
        // The list's adapter is set after loading, so the wait covers both its arrival and its
        // single row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Eli", ((UserData) list.getAdapter().getItem(0)).getName());
        // The list is not laid out, so a row view is built from the adapter to reach its unlock
        // button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.unlockButton).performClick();
        idle();
        // The unlock asks for confirmation in the screen's own dialog.
        screen.dialog.findViewById(R.id.positiveButton).performClick();
        // Unblocking removes the block on the server and the row from the list.
        await(() -> !server().data.users.get(dot).blocks.contains(eli) && list.getAdapter().getCount() == 0);
        assertFalse(SqliteWrapper.getInstance().isFriendBlocked(context, eli));
        // The empty view shows once no blocked user is left.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.unblockUserEmpty).getVisibility());
    }

    // ---- J21, J25 ----

    @Test
    public void theOthersGridLeadsToEachSettingsScreenAndTheDownloadFolder() throws Exception {
        long tia = register("tia21", "Tia");
        MainTabActivity main = start("tia21", tia, new Intent());
        // fragments[3] is the others tab with the options grid.
        GridView grid = main.tabAdapter.fragments[3].getView().findViewById(R.id.optionGridView);
        // The expected screens in grid order; the count check below fails if the grid has more or
        // fewer items.
        String[] screens = { NewsActivity.class.getName(), AccountSettingActivity.class.getName(), NotifySettingActivity.class.getName(),
                PaintSettingActivity.class.getName(), StampShopActivity.class.getName(), PresentHistoryActivity.class.getName(),
                FAQActivity.class.getName(), CoinChargeActivity.class.getName(), SettingPinLockActivity.class.getName(),
                InformationActivity.class.getName(), SettingSoundSelectActivity.class.getName(), InviteActivity.class.getName(),
                FolderActivity.class.getName() };
        assertEquals(screens.length, grid.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // A row view is built from the adapter because performItemClick needs a view and the
            // grid is not laid out.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i], next.getComponent().getClassName());
            assertNotNull(screens[i], context.getPackageManager().resolveActivity(next, 0));
        }
    }

    // ---- J22 ----

    @Test
    public void usersWhoJoinedByMyInviteAreOfferedAsFriendsWhenTheMainScreenComesBack() throws Exception {
        long quin = register("quin22", "Quin");
        long rex = register("rex22", "Rex");
        long sue = register("sue22", "Sue");
        MainTabActivity main = start("quin22", quin, new Intent());
        // An invite code issued for Quin once his main screen is up.
        String code = TestServer.post(ApiEndpoints.inviteEndpoint, new JSONObject().put("user_id", quin))
                .getJSONObject("data").getString("invite_code");

        joinsByInvite(rex, code, quin);
        // The dialog names the new user who joined by the code.
        assertTrue(FriendsTestSupport.text(main.inviteDialog, R.id.message).contains("Rex"));
        main.inviteDialog.findViewById(R.id.positiveButton).performClick();
        // Accepting adds the friendship on the server, shows the completion toast and clears
        // inviteDialog.
        await(() -> main.getString(R.string.add_friend_complete, "Rex").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server().data.users.get(quin).friends.contains(rex));
        assertEquals(null, main.inviteDialog);

        joinsByInvite(sue, code, quin);
        assertTrue(FriendsTestSupport.text(main.inviteDialog, R.id.message).contains("Sue"));
        // Declining clears inviteDialog and invitePending and adds no friendship.
        main.inviteDialog.findViewById(R.id.negativeButton).performClick();
        assertEquals(null, main.inviteDialog);
        assertFalse(main.logic.invitePending);
        assertFalse(server().data.users.get(quin).friends.contains(sue));
    }

    /** The new user submits the inviter's code while the inviter's main screen is away; it comes back with the push received. */
    private void joinsByInvite(long newUser, String code, long inviter) throws Exception {
        // The main screen is paused so the join and its push happen while it is away.
        mainScreen.pause();
        TestServer.post(ApiEndpoints.submitInviteCode, new JSONObject().put("user_id", newUser).put("invite_code", code).put("session_id", "s1"));
        JSONObject push = PushTestSupport.lastPushTo(inviter);
        // The server's push to the inviter must have post_type 25 before it is delivered.
        assertEquals(25, push.getInt("post_type"));
        PushTestSupport.receive(push);
        // Resuming the screen is what makes it show the invite dialog.
        mainScreen.resume();
        await(() -> mainScreen.get().inviteDialog != null && mainScreen.get().inviteDialog.isShowing());
    }

    // ---- J23 ----

    @Test
    public void theContactsOnThePhoneAreInvitedBySmsWithTheInviteLink() throws Exception {
        long uli = register("uli23", "Uli");
        // AddressBook is registered as the provider for the contacts authority, so contact reads
        // go to its two rows.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        ContactSync.resetSyncFlag();   // a new process: the app reads the phone's contacts once a run
        start("uli23", uli, new Intent());
        // The first start copies both contacts with their numbers into the local store.
        await(() -> SqliteWrapper.getInstance().getPhoneNumberUsers(context).size() == 2);
        mainScreen.pause().stop().destroy();
        // The contacts appear in the only-contact section at the next start.
        MainTabActivity main = start("uli23", uli, new Intent());   // the next start
        int section = R.string.friend_fragment_list_only_contact;
        await(() -> row(main, section, "Vera") >= 0 && row(main, section, "Wim") >= 0);

        ((MainTabFriendFragment) main.tabAdapter.fragments[0]).listView.performItemClick(null, row(main, section, "Vera"), 0);
        idle();
        main.currentDialog.findViewById(R.id.positiveButton).performClick();
        await(() -> numberList(main) != null);

        ListView numbers = numberList(main);
        // One number, because the phone query returns only the numbers of the contact id it is
        // given.
        assertEquals(1, numbers.getAdapter().getCount());
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS address ends with 9012345678, Vera's 090-1234-5678 without dashes and leading
        // zero.
        assertTrue(sms.getDataString(), sms.getDataString().startsWith("sms:") && sms.getDataString().endsWith("9012345678"));
        String link = SqliteWrapper.getInstance().getInviteUrl(context);
        assertFalse(link.isEmpty());
        // The message body ends with the invite link kept in the local store.
        assertTrue(sms.getStringExtra("sms_body").endsWith(link));
        // Picking a number closes the dialog and clears currentDialog.
        assertEquals(null, main.currentDialog);
    }

    /** The phone's address book: two contacts with a number each. */
    public static class AddressBook extends ContentProvider {
        /**
         * Each row is id, display name and phone number.
         */
        private static final String[][] CONTACTS = {{"1", "Vera", "090-1234-5678"}, {"2", "Wim", "080-8765-4321"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The phone URI returns the data1 column for the contact whose id is args[0]; so a
            // query of that URI without selection args throws, and any other URI returns id and
            // name of both contacts.
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[] {"data1"} : new String[] {"_id", "display_name"});
            for (String[] contact : CONTACTS) {
                if (!phones) cursor.addRow(new Object[] {contact[0], contact[1]});
                else if (contact[0].equals(args[0])) cursor.addRow(new Object[] {contact[2]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- J24 ----

    @Test
    public void aTabsTutorialShowsOnceAndIsDismissedByATap() throws Exception {
        long wes = register("wes24", "Wes");
        MainTabActivity main = start("wes24", wes, new Intent());
        View overlay = main.findViewById(R.id.tutorialLayout);
        // The friends tab's tutorial shows at the first start.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(main.getString(R.string.tutorial_fragment_friend_message), main.tutorial.message.getText().toString());

        // Runs the main looper a second ahead so work posted with a delay of up to a second has
        // run before the screen is captured.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the overlay dims the screen (the middle of the list is no hint's hole)
        View screen = main.getWindow().getDecorView();
        // The pixel in the middle of the screen, under the overlay, where no hint leaves a hole.
        int dimmed = AppLauncher.frame(screen).getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
        main.findViewById(R.id.backgroundView).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
        // The same pixel has more red after the overlay is gone, so the overlay darkened it.
        assertTrue(Color.red(dimmed) < Color.red(AppLauncher.frame(screen).getPixel(screen.getWidth() / 2, screen.getHeight() / 2)));
        // Dismissing turns the friends tutorial setting off, so it is not shown again.
        assertFalse(SqliteWrapper.getInstance().isSystemSettingEnabled(context, "TutorialFriendCheck"));

        // Asking for the friends tutorial again shows nothing.
        main.showTutorial(0);
        assertEquals(View.GONE, overlay.getVisibility());
        // The rooms tab has its own tutorial, shown on first reaching it.
        main.viewPager.setCurrentItem(2);
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(main.getString(R.string.tutorial_fragment_group_room_message), main.tutorial.message.getText().toString());
    }

    // ---- J104 ----

    @Test
    public void stampsGivenWhileAwayAreShownAtTheNextStart() throws Exception {
        long fay = register("fay104", "Fay");
        long gus = register("gus104", "Gus");
        // Gus buys coins and gives Fay two stamps
        server().registerPurchase(gus, "coin_100", "order-gus104");
        TestServer.postRaw(ApiEndpoints.PURCHASE_VERIFY, new JSONObject().put("item_id", "coin_100").put("signed_data", "order-gus104")
                .put("signature", "sig").toString());
        TestServer.post(ApiEndpoints.PURCHASE_RESULT, new JSONObject().put("userId", gus).put("productId", "coin_100"));
        // Two gifts, stamps 1 and 2, from Gus to Fay.
        for (int stamp = 1; stamp <= 2; stamp++) {
            TestServer.post(ApiEndpoints.giftEndpoint, new JSONObject().put("purchaser_id", gus).put("receiver_id", fay).put("stamp_id", stamp));
        }
        MainTabActivity main = start("fay104", fay, new Intent());
        // The notice dialog of received stamps shows at start.
        await(() -> main.noticeDialog != null && main.noticeDialog.isShowing());
        // The stamps list is the first child of the dialog's custom frame.
        ListView stamps = (ListView) ((ViewGroup) main.noticeDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(2, stamps.getAdapter().getCount());
        // The first stamp names Gus as its giver.
        assertEquals(gus, ((StampData) stamps.getAdapter().getItem(0)).getPresenterId());
    }

    // ---- helpers ----

    /** A group room that host made, with the user at the given position. */
    private static ServerData.Room room(String name, long host, long user, int position) throws Exception {
        ServerData.Room room = server().data.newRoom();
        room.name = name;
        // Capacity 10 with the host and the user as members; the user's position decides whether
        // the room is joined or an invitation.
        room.capacity = 10;
        room.members.put(host, ServerData.HOST);
        room.members.put(user, position);
        return room;
    }

    /** The 1:1 room of two friends, made by the user as opening a chat makes it: the room, then the friend placed in it. */
    private static ServerData.Room privateRoom(long user, long friend) throws Exception {
        befriend(user, friend);
        // Creates the private room as the user with name "user,friend" and reads its id from the
        // answer.
        long id = TestServer.post(ApiEndpoints.SET_ROOM, new JSONObject().put("login_id", server().data.users.get(user).loginId)
                .put("name", user + "," + friend).put("openness", RoomData.OPENNESS.PRIVATE.getIndex())).getJSONObject("data").getLong("id");
        // Places the friend in the room, with the id sent as a string in guest_id and entrance 3.
        TestServer.post(ApiEndpoints.SET_ROOM_MEMBERS, new JSONObject().put("room_id", id).put("user_id", user).put("entrance", 3)
                .put("guest_id", "" + friend));
        return server().data.rooms.get(id);
    }

    /** The list of the contact's numbers, once the SMS invite dialog shows it. */
    private static ListView numberList(MainTabActivity main) {
        // Returns null while no dialog or no list is shown, so await can poll it.
        ViewGroup custom = main.currentDialog == null ? null : main.currentDialog.findViewById(androidx.appcompat.R.id.custom);
        return custom != null && custom.getChildAt(0) instanceof ListView ? (ListView) custom.getChildAt(0) : null;
    }

    /** The flat position of a user's row in a section of the friends tab, -1 when not listed. */
    public static int row(MainTabActivity main, int section, String name) {
        // Checks only the groups whose title is the section's string and returns the first
        // matching name's flat position, usable with performItemClick.
        MainTabFriendFragment friends = (MainTabFriendFragment) main.tabAdapter.fragments[0];
        for (int g = 0; g < friends.adapter.getGroupCount(); g++) {
            if (!main.getString(section).equals(friends.adapter.getGroup(g))) continue;
            for (int c = 0; c < friends.adapter.getChildrenCount(g); c++) {
                if (name.equals(((AndroidUserData) friends.adapter.getChild(g, c)).getUserData().getName())) {
                    return friends.listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                }
            }
        }
        // Not found in that section.
        return -1;
    }

    /** Taps the user's row and waits for the profile dialog. */
    public static void tap(MainTabActivity main, int section, String name) throws Exception {
        MainTabFriendFragment friends = (MainTabFriendFragment) main.tabAdapter.fragments[0];
        // A user not listed gives position -1 to the click.
        friends.listView.performItemClick(null, row(main, section, name), 0);
        await(() -> userDialog() != null);
    }

    private static int badge(MainTabActivity main, int tab) {
        // The visibility of the badge inside the tab's custom view.
        return main.tabLayout.getTabAt(tab).getCustomView().findViewById(R.id.badge).getVisibility();
    }

    /**
     * The app started (by the launcher, or with a notification's extras) for a user who logged in
     * before: the splash screen checks in with the server and hands its lists to the main screen.
     */
    private MainTabActivity start(String loginId, long userId, Intent extras) throws Exception {
        // The intent the splash screen hands to the main screen, carrying the given extras.
        Intent next = MainScreenTestSupport.launch(loginId, userId, extras);
        // Stored in mainScreen so closeMainScreen destroys it; a second start replaces it.
        mainScreen = Robolectric.buildActivity(MainTabActivity.class, next).setup();
        MainTabActivity main = mainScreen.get();
        // Lets the work the start posted to the main thread run before the test looks at the
        // screen.
        idle();
        return main;
    }
}
