/*
 * Drives the room screen end to end under Robolectric against the TestServer. Each test first runs
 * prepare, which logs a user in, builds a room on the server and adds a guest. Some tests then
 * link a DatagramSocket to the engine server through guestEngine or memberEngine. They enter the
 * room the way a user does through start, which launches the main screen, selects the rooms tab
 * and clicks the room's row. Helpers such as menu, pick, tapIcon, shows and rowView act on or read
 * the open RoomActivity, while sent and TestServer.receiveFromEngineServer check which datagrams
 * crossed the engine server. The fields loginId, me, guest and room are set by prepare and read by
 * every later helper, so prepare must run before start, guestEngine or memberInTheRoom;
 * controllers and sockets stay in fields so closeRoom can tear them down after each test.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.viewpager.widget.ViewPager;

import app.chat.model.RoomItem;
import app.db.SqliteWrapper;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.notify.ImageLoaderHolder;
import app.room.handlers.RoomMenuPopupCallback;
import app.room.handlers.RoomStampFragment;
import app.room.menu.RoomPopupMenu;
import app.welvorix.callback.ServerListManager;
import app.welvorix.callback.WelvorixLogic;

import appserver.ServerData;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.GCMPacketData;
import com.veldevo.welvorix.android.gcm.PushTestSupport;
import com.veldevo.welvorix.android.system.NotificationReminderService;
import com.veldevo.welvorix.android.task.main.MainScreenTestSupport;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.report.ReportActivity;
import com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.StampShopActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.MainTabRoomFragment;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.image.ShowPostedImageActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.info.RoomInfoActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.DatagramPacket;
import java.time.Duration;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J38, J41, J50-J56, J63-J68, J70-J74: the room screen's own jobs, and J110 for the posts it shows, with the
 * room entered as its user enters it (the app started with a saved login, the rooms tab, the room's row).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomActivity2Test {

    /** Datagram kinds of the engine stand-in (byte 4 of its header): a text, a deleted post, a read post. */
    private static final int TEXT = 32, DELETE = 38, READ = 46;

    /** While it is the default, no connection of the app gets through: the device is offline. */
    private static final ProxySelector OFFLINE = new ProxySelector() {
        // Every URI gets the same single HTTP proxy at port 1 of the loopback address, so no
        // connection that consults the default selector goes direct.
        @Override
        public List<Proxy> select(URI uri) {
            return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
        }

        // Failures are ignored; select keeps returning the same proxy, so every retry fails the
        // same way.
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    /**
     * Set by prepare and used by roomsTab to launch the app with this login saved on the device.
     */
    private String loginId;
    /**
     * The guest's recording socket from guestEngine; when it is set, closeRoom also resets the
     * engine session and server lists.
     */
    private DatagramSocket guestEngine;
    /**
     * Every datagram relayed to the guest's engine, in arrival order; filled through
     * TestServer.recordingMember and searched by sent.
     */
    private final List<byte[]> datagrams = new ArrayList<>();
    /**
     * This user's id as login returned it; the host of the room prepare makes.
     */
    private long me;
    /**
     * The second user prepare registers and writes into the room as a guest on the server.
     */
    private long guest;
    private RoomData room;
    /**
     * The main screen roomsTab starts; kept so closeRoom and the J110 and J73 tests can pause,
     * restart or destroy it.
     */
    private org.robolectric.android.controller.ActivityController<MainTabActivity> mainScreen;
    /**
     * The room screen start builds; closeRoom stops and destroys it after each test.
     */
    private org.robolectric.android.controller.ActivityController<RoomActivity> screen;
    /**
     * The 1:1 room screen the J51 test opens from a friend's profile; closeRoom tears it down
     * before screen.
     */
    private org.robolectric.android.controller.ActivityController<RoomActivity> privateScreen;
    /** A member's engine (J66, J74): a plain socket at the engine server. */
    private DatagramSocket member;
    /** Datagram kinds of the engine stand-in (byte 4 of its header). */
    private static final int IMAGE = 34, FILE = 35, FILE_DATA = 68, IMAGE_DATA = 69, FILE_CHECK = 104, FILE_REQUEST = 106, IMAGE_CHECK = 109,
            IMAGE_REQUEST = 110;

    /** The room of this test calls no screen in the next one. */
    @org.junit.After
    public void closeRoom() {
        // Screens close in reverse order of opening: the 1:1 room, then the room, then the main
        // screen beneath them.
        if (privateScreen != null) {
            privateScreen.pause().stop();
            // Idling between stop and destroy runs the tasks the stop posted on the main looper
            // while the activity still exists.
            shadowOf(Looper.getMainLooper()).idle();
            privateScreen.destroy();
        }
        if (screen != null) {
            screen.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            screen.destroy();
        }
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
        // An engine test leaves a session and server lists in the shared WelvorixLogic and
        // ServerListManager instances; clearing them keeps them from carrying into the next test.
        if (guestEngine != null) {
            WelvorixLogic.getInstance().clearSession();
            ServerListManager.getInstance().allServers.clear();
            ServerListManager.getInstance().availableServers.clear();
            guestEngine.close();
        }
        // The same reset for tests that linked a member socket instead of the guest engine.
        if (member != null) {
            WelvorixLogic.getInstance().clearSession();
            ServerListManager.getInstance().allServers.clear();
            ServerListManager.getInstance().availableServers.clear();
            member.close();
        }
    }

    /**
     * The guest's engine: a socket on this machine that joins the room's network through the server
     * replacement's engine server and keeps the datagrams relayed to it from the app's engine.
     */
    private void guestEngine() throws Exception {
        // The recording socket is made first, so it is already listening when it joins the room's
        // network below.
        guestEngine = TestServer.recordingMember(datagrams);
        new PlatformWrapper();
        TestServer.useEngineServer();
        // The room's text id parsed as a long is the network id every engine datagram of this
        // class uses; the guest joins it with a QUERY naming members.
        TestServer.sendToEngineServer(guestEngine, TestServer.QUERY, guest, Long.parseLong(room.getIdText()), "members");
    }

    /** Prepares the room (see prepare) with the app's engine linked at the engine server, where a member's engine is a plain socket. */
    private void memberEngine(String loginId) throws Exception {
        // Port 0 lets the system choose any free port on the loopback address.
        member = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new PlatformWrapper();
        TestServer.useEngineServer();
        // prepare runs after the engine server is chosen and before connect, which needs the id
        // prepare sets in me.
        prepare(loginId);
        // Connects the app's engine to the engine server on this machine under this user's id.
        WelvorixLogic.getInstance().connect("127.0.0.1", String.valueOf(me));
    }

    /** A new user whose engine, the member socket, has joined the room's network at the engine server; her id. */
    private long memberInTheRoom(String loginId) throws Exception {
        // Only registered: unlike friendInTheRoom, the user is not written into the server's
        // member map, only joined to the engine network below.
        long user = RoomTestSupport.register(loginId);
        TestServer.sendToEngineServer(member, TestServer.QUERY, user, Long.parseLong(room.getIdText()), "members");
        return user;
    }

    /** Whether a datagram of this kind (byte 4 of the engine's header) for the room's network, carrying text, reached the guest's engine. */
    private boolean sent(int kind, String text) {
        // The network id is the room's text id as a long, the same value guestEngine joined with.
        return TestServer.received(datagrams, kind, Long.parseLong(room.getIdText()), text);
    }

    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    /** Logs in as loginId and makes a group room on the server that this user hosts and a second user joined as a guest. */
    private void prepare(String loginId) throws Exception {
        // Default settings carry openness 1 only; the NG-word and curtain tests pass settings of
        // their own.
        prepare(loginId, new JSONObject().put("openness", 1));
    }

    private void prepare(String loginId, JSONObject settings) throws Exception {
        this.loginId = loginId;
        // me must be set before createRoom, which makes the room as the user who just logged in.
        me = RoomTestSupport.login(loginId);
        room = RoomTestSupport.createRoom("Room " + loginId, settings);
        // The guest's login id is this one with g appended, e.g. room68 gives room68g, which the
        // J68 test reads back as the profile name.
        guest = RoomTestSupport.register(loginId + "g");
        // Written directly into the server's room data rather than through an API call.
        FriendsTestSupport.server().data.rooms.get(room.getId()).members.put(guest, ServerData.GUEST);
    }

    /** Stores a post of the room as received earlier. */
    private void stored(int postId, long postBy, String text) {
        // Post type 0, the type every plain text post of this class uses.
        stored(postId, 0, postBy, text);
    }

    private void stored(int postId, int postType, long postBy, String content) {
        // The sender name is u followed by the id, e.g. u42, and the time is now; the row must be
        // in the local database before start so the room shows it on opening.
        SqliteWrapper.getInstance().addChatData(app(), ChatLogData.create(room.getId(), postId, postType, postBy, "u" + postBy, System.currentTimeMillis(), content));
    }

    /**
     * Enters the prepared room as the user does: the app started by the launcher with the login saved
     * on the device, the splash screen hands over to the main screen, the rooms tab, a click on the room's row.
     */
    private RoomActivity start() throws Exception {
        // roomsTab returns only once the room's row exists, so the click below uses a real
        // position.
        MainTabRoomFragment rooms = roomsTab();
        MainTabActivity main = mainScreen.get();
        // The clicked view is null; the click is located by the flat position alone.
        rooms.roomListView.performItemClick(null, row(rooms, room.getId()), 0);
        // The room screen's intent is taken from the plain started queue, and the loop then
        // empties the for-result queue, so nothing from entering the room is left in it.
        Intent opened = shadowOf(main).getNextStartedActivity();
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the host lists every started screen as started for a result too: the room screen's own start from here on
        }
        // Built from the intent the row click started, so the room screen gets exactly the extras
        // the rooms tab puts there.
        screen = Robolectric.buildActivity(RoomActivity.class, opened).setup();
        // Idling runs the work the room posted while starting, so callers get a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The rooms tab of the app started by the launcher with the login saved on the device, once it lists the prepared room. */
    private MainTabRoomFragment roomsTab() throws Exception {
        // Started with ACTION_MAIN as the launcher starts it; MainScreenTestSupport.launch returns
        // the intent handed on to the main screen.
        Intent next = MainScreenTestSupport.launch(loginId, me, new Intent(Intent.ACTION_MAIN));
        mainScreen = Robolectric.buildActivity(MainTabActivity.class, next).setup();
        MainTabActivity main = mainScreen.get();
        // Tab index 2 is the rooms tab, and the fragment at the same index of the tab adapter is
        // read below.
        main.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        MainTabRoomFragment rooms = (MainTabRoomFragment) main.tabAdapter.fragments[2];
        // The list may not hold the room yet, so await polls until row finds it.
        await(() -> row(rooms, room.getId()) >= 0);
        return rooms;
    }

    /** The flat list position of this room's row on the rooms tab, or -1. */
    private static int row(MainTabRoomFragment rooms, long roomId) {
        // Walks every group and child of the adapter; the first child whose room id matches is
        // used.
        for (int group = 0; group < rooms.roomAdapter.getGroupCount(); group++) {
            for (int child = 0; child < rooms.roomAdapter.getChildrenCount(group); child++) {
                if (((RoomItem) rooms.roomAdapter.getChild(group, child)).roomData.getId() == roomId) {
                    // The group is expanded first, so the child has a place in the flat list and
                    // the returned position is one performItemClick can use.
                    rooms.roomListView.expandGroup(group);
                    return rooms.roomListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                }
            }
        }
        // -1 when no group holds the room, which roomsTab and the J73 test read as not listed.
        return -1;
    }

    /**
     * The common path: prepare with default settings, then enter the room as a user does.
     */
    private RoomActivity open(String loginId) throws Exception {
        prepare(loginId);
        return start();
    }

    private static Context app() {
        // The Robolectric application, used as the Context for the database calls.
        return RuntimeEnvironment.getApplication();
    }

    /** Picks an item of the room menu as the popup hands it on. */
    private static void menu(RoomActivity screen, int itemId) {
        // Builds the popup the room menu uses, anchored on the close button, and inflates
        // menu_room into it.
        RoomPopupMenu menu = new RoomPopupMenu(screen, screen.closeButton, Gravity.END | Gravity.BOTTOM);
        new SupportMenuInflater(screen).inflate(R.menu.menu_room, menu.menu);
        // The listener is set by hand, so picking an item runs RoomMenuPopupCallback just as a tap
        // on the shown popup would.
        menu.listener = new RoomMenuPopupCallback(screen);
        // Flag 0 performs the item's action without the popup ever being shown; idling then runs
        // what the action posted.
        menu.menu.performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText(RoomActivity screen, int viewId) {
        // currentDialog must be set, so callers first act in a way that leaves a dialog showing.
        return ((TextView) screen.currentDialog.findViewById(viewId)).getText().toString();
    }

    /** J71: favorite, post notifications, mask and auto-delete timer toggle from the room menu. */
    @Test
    public void roomMenuTogglesAreStored() throws Exception {
        RoomActivity screen = open("room71");
        SqliteWrapper db = SqliteWrapper.getInstance();
        long id = room.getId();

        menu(screen, R.id.action_room_favorite);
        // The database is polled, as the write may land after the menu action returns.
        await(() -> db.isRoomFavorite(app(), id));
        // The notify flag is read before the toggle, so the test only needs a change and works
        // whichever value the room starts with.
        boolean notify = db.isRoomNotifyEnabled(app(), id);
        menu(screen, R.id.action_room_post_notify);
        await(() -> db.isRoomNotifyEnabled(app(), id) != notify);
        menu(screen, R.id.action_room_mask);
        // Masking is asserted at once, with no wait.
        assertTrue(screen.isRoomMasked(id));
        // A timer of 60000 ms is set first so the menu action has one to clear; it must read back
        // 0.
        db.setDeleteTimer(app(), id, 60000L);
        menu(screen, R.id.action_room_delete_timer);
        assertEquals(0L, screen.getDeleteTimer(id));
    }

    /** J72: the host steps down after confirming and is a guest on the server. */
    @Test
    public void hostStepsDown() throws Exception {
        RoomActivity screen = open("room72");
        // Stepping down asks first, and the dialog's message must be the demotion confirmation.
        menu(screen, R.id.action_room_demotion);
        assertEquals(screen.getString(R.string.room_menu_confirm_dialog_message_demotion), dialogText(screen, R.id.message));
        RoomTestSupport.confirm(screen.currentDialog);

        // Waits until the position leaves 1, then requires exactly 0, so a change to any other
        // value fails the test.
        await(() -> RoomTestSupport.serverRoom(room.getId(), me).getInt("position") != 1);
        assertEquals(0, RoomTestSupport.serverRoom(room.getId(), me).getInt("position"));
    }

    /** J70: Room info, from the room menu, shows the room's name, its ID as the server has it, and its hosts and guests; for two rooms. */
    @Test
    public void roomInfoShowsTheRoomItsIdAndMembers() throws Exception {
        prepare("room70");
        // A second room with the same guest, so the info screen is checked for two different names
        // and codes.
        RoomData second = RoomTestSupport.createRoom("Room room70b", new JSONObject().put("openness", 1));
        FriendsTestSupport.server().data.rooms.get(second.getId()).members.put(guest, ServerData.GUEST);
        for (RoomData each : new RoomData[] { room, second }) {
            // start, row and the assertions all read the field room, so it points at each room in
            // turn.
            room = each;
            RoomActivity screen = start();
            menu(screen, R.id.action_room_info);
            // The info screen is started for a result; the test waits for that start before
            // building the activity.
            await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
            org.robolectric.android.controller.ActivityController<RoomInfoActivity> info =
                    Robolectric.buildActivity(RoomInfoActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup();
            assertEquals(each.getName(), ((TextView) info.get().findViewById(R.id.room_name)).getText().toString());
            // The ID shown must be the server's roomCode, not the numeric id.
            assertEquals(FriendsTestSupport.server().data.rooms.get(each.getId()).roomCode,
                    ((TextView) info.get().findViewById(R.id.roomId)).getText().toString());
            // Members arrive after the screen opens; group 0 must hold one host and group 1 one
            // guest.
            await(() -> info.get().adapter.getChildrenCount(0) == 1 && info.get().adapter.getChildrenCount(1) == 1);
            assertEquals(me, ((UserData) info.get().adapter.getChild(0, 0)).getId());
            assertEquals(guest, ((UserData) info.get().adapter.getChild(1, 0)).getId());
            info.pause().stop().destroy();
            // Torn down inside the loop, so the second room is entered from a fresh main screen.
            closeRoom();
            // Nulled so the closeRoom the After method runs does not stop these controllers a
            // second time.
            this.screen = null;
            mainScreen = null;
        }
    }

    /** J73: a room-exit push for the open room asks to delete it; confirming deletes it on the server. */
    @Test
    public void deletesTheOpenRoom() throws Exception {
        RoomActivity screen = open("room73");
        // A GCMPacketData of kind 23 for this room is handed to ImageLoaderHolder.loader, and the
        // looper is idled so its handling runs before the dialog is read.
        ImageLoaderHolder.loader.post(new GCMPacketData(23, room.getId(), 0, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.room_info_delete), dialogText(screen, R.id.message));
        RoomTestSupport.confirm(screen.currentDialog);

        // Deletion is done when the server no longer returns the room for this user.
        await(() -> RoomTestSupport.serverRoom(room.getId(), me) == null);
    }

    /** J50: on a first visit with the camera allowed, the room's tutorial shows its four pages, the camera view's last. */
    @Test
    public void roomTutorialShowsItsFourPages() throws Exception {
        prepare("room50t");
        // Camera and audio are granted and a front camera installed, so the tutorial includes the
        // camera view's page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RoomTestSupport.installFrontCamera();
        RoomActivity screen = start();
        View overlay = screen.findViewById(R.id.tutorialLayout);
        // The expected messages in order; each page is checked and then dismissed with a tap on
        // its background.
        for (int message : new int[] { R.string.tutorial_fragment_in_room_message, R.string.tutorial_fragment_room_video_message,
                R.string.tutorial_fragment_room_buzz_message, R.string.tutorial_fragment_room_threed_message }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));   // the 300 ms fades
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals(screen.getString(message), ((TextView) overlay.findViewById(R.id.tutorialMessage)).getText().toString());
            // A tap on the background moves on to the next page, or closes the overlay after the
            // fourth.
            overlay.findViewById(R.id.backgroundView).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // After the fourth tap and its fade, the overlay must be gone.
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** Whether the screen's chat list shows a post with this text. */
    private static boolean shows(RoomActivity screen, String text) {
        // A linear search over the adapter's chat logs by exact content; a post not yet in the
        // adapter is not found.
        for (int i = 0; i < screen.chatAdapter.getItemCount(); i++) {
            if (text.equals(screen.chatAdapter.getChatLog(i).getPostContent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * J74: a post another member's engine sends through the engine server, and a pushed post, reach the open room's
     * list (an image's data from that member: J65).
     */
    @Test
    public void incomingPostsAppearWhileTheRoomIsOpen() throws Exception {
        // The member socket and the app's engine are linked before the room opens.
        memberEngine("room74");
        // The other member's id, used as the sender of both posts.
        long other = memberInTheRoom("room74b");
        long network = Long.parseLong(room.getIdText());
        RoomActivity screen = start();
        // the app's engine has entered the room's network when its datagrams reach the member
        member.setSoTimeout(10000);
        // Blocks up to 10 s; if nothing arrives, a SocketTimeoutException fails the test.
        member.receive(new DatagramPacket(new byte[65536], 65536));

        // Post id 1, type 0, sent as JSON in a TEXT datagram to the room's network.
        ChatLogData post = ChatLogData.create(room.getId(), 1, 0, other, "room74b", System.currentTimeMillis(), "over the link");
        TestServer.sendToEngineServer(member, TestServer.TEXT, other, network, post.toJSON().toString());
        await(() -> shows(screen, "over the link"));

        // The pushed post takes id 2, after the one that came over the link.
        PushTestSupport.receive(PushTestSupport.chatPost(room.getId(), 2, other, "room74b", "pushed", room.getName()));
        await(() -> shows(screen, "pushed"));
    }

    /**
     * J65: two images another member posts come from her engine and show in their rows (which say, legibly, that they
     * are getting them until they came); a tap opens each full size, and the viewer saves it to the gallery.
     */
    @Test
    public void receivedImagesShowOpenAndAreSaved() throws Exception {
        memberEngine("room65");
        long other = memberInTheRoom("room65b");
        long network = Long.parseLong(room.getIdText());
        RoomActivity screen = start();
        // Two rounds: post 1 is a 160x120 red image, post 2 a 320x120 blue one, so the viewer's
        // width check tells them apart.
        for (int postId = 1; postId <= 2; postId++) {
            Bitmap posted = Bitmap.createBitmap(160 * postId, 120, Bitmap.Config.ARGB_8888);
            posted.eraseColor(postId == 1 ? Color.RED : Color.BLUE);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            posted.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            byte[] data = jpeg.toByteArray();
            // JPEG alters colours, so the expected pixel is read back from the compressed bytes
            // rather than taken as RED or BLUE.
            int color = BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(0, 0);
            long postAt = System.currentTimeMillis();
            // Announces an image post of type 4 whose content names the file as sender id,
            // underscore and post time, with index -1.
            TestServer.sendToEngineServer(member, IMAGE, other, network, ChatLogData.create(room.getId(), postId, 4, other, "room65b",
                    postAt, "{\"name\":\"" + other + "_" + postAt + "\",\"index\":-1}").toJSON().toString());
            // The app answers by asking the network for the image; the test waits for that
            // IMAGE_CHECK before replying.
            TestServer.receiveFromEngineServer(member, IMAGE_CHECK);
            int id = postId;
            // while it is asked for, its row says so in the room's dark text
            await(() -> {
                View row = imageRow(screen, id);
                TextView state = row == null ? null : row.findViewById(R.id.img_completion_state);
                return state != null && state.isShown() && state.getText().toString().equals(screen.getString(R.string.complementing_image_try_connecting))
                        && state.getCurrentTextColor() == screen.getColor(R.color.text_black);
            });
            // The member replies that it holds the image, with a 16-byte body of its id, the post
            // id and 1, which fills the buffer exactly.
            TestServer.sendToEngineServer(member, IMAGE_CHECK, 1, other, network, me, ByteBuffer.allocate(16).putLong(other).putInt(postId).putInt(1).array());
            // Only after that reply does the app ask for the data.
            TestServer.receiveFromEngineServer(member, IMAGE_REQUEST);
            // The whole JPEG goes as a single part: a header of the post id, part index 0, the
            // length, zeros, the room id and the length again, then the bytes.
            TestServer.sendToEngineServer(member, IMAGE_DATA, 0, other, network, 0L, ByteBuffer.allocate(48 + data.length).putInt(postId).putInt(0)
                    .putLong(data.length).putLong(0L).putLong(room.getId()).putLong(0L).putInt(data.length).put(data).array());
            // the row shows the image (Picasso hands decoded images over in batches, 200 ms apart on the device's clock)
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                ImageView image = imageRow(screen, id).findViewById(R.id.img);
                return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(8, 8) == color;
            });

            // A tap on the row's image opens the viewer for a result with request code 7.
            imageRow(screen, postId).findViewById(R.id.img).performClick();
            ShadowActivity.IntentForResult viewer = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(7, viewer.requestCode);
            org.robolectric.android.controller.ActivityController<ShowPostedImageActivity> shown =
                    Robolectric.buildActivity(ShowPostedImageActivity.class, viewer.intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap full = ((BitmapDrawable) ((ImageView) shown.get().findViewById(R.id.postedImageView)).getDrawable()).getBitmap();
            assertEquals(160 * postId, full.getWidth());
            ByteArrayOutputStream gallery = new ByteArrayOutputStream();
            // A stream is registered at the gallery URI whose id is the post id, so the bytes the
            // viewer saves there can be compared.
            shadowOf(screen.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), postId), gallery);
            // The decision button asks to save; confirming dialog25 saves, and the same dialog
            // then shows the completed title.
            shown.get().findViewById(R.id.decisionButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RoomTestSupport.confirm(shown.get().dialog25);
            assertEquals(screen.getString(R.string.show_posted_image_check_save_completed_title),
                    ((TextView) shown.get().dialog25.findViewById(R.id.title)).getText().toString());
            // The saved bytes must match, byte for byte, the JPEG that came over the engine.
            assertTrue(Arrays.equals(data, gallery.toByteArray()));
            RoomTestSupport.confirm(shown.get().dialog25);
            shown.pause().stop().destroy();
            // The viewer's result is handed back, so the room screen is ready for the second
            // image.
            shadowOf(screen).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);
        }
    }

    /** The row of the image post with this id, or null while the list has none. */
    private static View imageRow(RoomActivity screen, int postId) {
        // findViewByPosition returns null for an item that is not laid out, so the row can be null
        // even when the post exists.
        for (int i = 0; i < screen.chatAdapter.getItemCount(); i++) {
            if (screen.chatAdapter.getChatLog(i).getPostId() == postId) {
                return screen.chatList.getLayoutManager().findViewByPosition(i);
            }
        }
        return null;
    }

    /** Long presses the first post of the list and picks the context menu's item at index. */
    private static void pick(RoomActivity screen, int index) {
        // Always the first post of the list; after a deletion, that is the next remaining post.
        screen.chatList.getLayoutManager().findViewByPosition(0).performLongClick();
        // Picks the dialog's item by index: this class uses 0 to copy, 1 to forward and 2 to
        // delete.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J41: the host turns on guest denial and tells the room; this guest's cast stops and the send button no longer casts. */
    @Test
    public void guestDenialStopsTheGuestsCast() throws Exception {
        prepare("room41");
        // The roles swap: the registered second user becomes the host and this user a guest on the
        // server.
        long host = guest;
        ServerData.Room onServer = FriendsTestSupport.server().data.rooms.get(room.getId());
        onServer.members.put(host, ServerData.HOST);
        onServer.members.put(me, ServerData.GUEST);
        // Audio is granted, so the long press on the send button can start a voice cast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RoomActivity screen = start();
        View button = screen.findViewById(R.id.pumpkin_button);
        long now = SystemClock.uptimeMillis();
        // A DOWN event comes first, so the button is held during the long press; the matching UP
        // at the end releases it.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.performLongClick();
        assertTrue(screen.roomLogic.voiceCasting);

        // The server flag is set before the settings packet arrives, so whatever the app reads
        // after the packet already includes the denial.
        onServer.denialGuest = true;
        // A type 5 post from the host whose JSON asks for update_db and turns start_hero_mode off.
        ChatLogData setting = ChatLogData.create(room.getId(), 1, 5, host, "host", System.currentTimeMillis(),
                new JSONObject().put("update_db", true).put("start_hero_mode", false).toString());
        // Delivered as if the engine had received it on the room's network.
        PlatformWrapper.onPacketSettingWelvorixLogic(Long.parseLong(room.getIdText()), setting.toJSON().toString());
        await(() -> !screen.roomLogic.voiceCasting && !screen.roomLogic.canPostMessage());
        // Releases the held button 2 s after the press.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** J64: long pressing an own post copies it, forwards it and deletes it; the peers are told. */
    @Test
    public void longPressedPostIsCopiedForwardedAndDeleted() throws Exception {
        prepare("room64");
        guestEngine();
        // Two own posts are stored with ids 1 and 2 before entering, so the list shows both.
        stored(1, me, "mine");
        stored(2, me, "mine too");
        RoomActivity screen = start();
        assertTrue(shows(screen, "mine") && shows(screen, "mine too"));

        // Index 0 copies the first post, mine, to the clipboard.
        pick(screen, 0);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Deleting post 1 is followed by a toast, a DELETE datagram to the guest naming post 1,
        // and its row leaving the list.
        pick(screen, 2);
        await(() -> screen.getString(R.string.room_delete_packet_complete).equals(ShadowToast.getTextOfLatestToast()));
        // The delete packet's postContent is the post id as a string, 1 here.
        await(() -> sent(DELETE, "\"postContent\":\"1\""));
        await(() -> !shows(screen, "mine") && shows(screen, "mine too"));
        // Post 1 is gone, so the first row is now mine too, and index 1 forwards it.
        pick(screen, 1);
        assertEquals(ShareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The forwarded post reaches ShareActivity through the application's chatLog field.
        assertEquals("mine too", ((BaseApplication) screen.getApplication()).chatLog.getPostContent());
    }

    /** J68: tapping a member's icon on her post shows her profile; a stranger gets a friend request, a friend a 1:1 room. */
    @Test
    public void tappedSenderShowsTheProfileDialog() throws Exception {
        prepare("room68");
        // A second member who is also this user's friend; the guest from prepare stays a stranger.
        long friend = friendInTheRoom("room68c");
        stored(1, guest, "from a stranger");
        stored(2, friend, "from a friend");
        RoomActivity screen = start();

        // A sender's icon opens the profile dialog; for a stranger, its request button sends a
        // friend request.
        tapIcon(screen, "from a stranger");
        await(() -> FriendsTestSupport.userDialog() != null);
        assertEquals("room68g", FriendsTestSupport.text(FriendsTestSupport.userDialog(), R.id.friendName));
        FriendsTestSupport.userDialog().findViewById(R.id.requestButton).performClick();
        // The request is kept on the guest's server record as coming from this user.
        await(() -> FriendsTestSupport.server().data.users.get(guest).requestsFrom.contains(me));

        tapIcon(screen, "from a friend");
        await(() -> FriendsTestSupport.userDialog() != null);
        assertEquals("room68c", FriendsTestSupport.text(FriendsTestSupport.userDialog(), R.id.friendName));
        // For a friend, the chat button makes a 1:1 room on the server and opens it.
        FriendsTestSupport.userDialog().findViewById(R.id.chatButton).performClick();
        await(() -> FriendsTestSupport.server().data.privateRoom(me, friend) != null);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent privateRoom = shadowOf(screen).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), privateRoom.getComponent().getClassName());
        long privateRoomId = FriendsTestSupport.server().data.privateRoom(me, friend).id;
        // The main tab logic's selected room switches to the new 1:1 room.
        assertEquals(privateRoomId, screen.mainTabLogic.selectedRoom.getId());
        // kept as a room this user joined as a guest, as the main tab keeps a 1:1 room it opens
        assertEquals(SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex(), screen.mainTabLogic.listState.getClientType(privateRoomId));
    }

    /** A second member of the prepared room who is this user's friend on the server. */
    private long friendInTheRoom(String loginId) throws Exception {
        // Registered, added to the room as a guest and made a friend in both directions, all
        // directly in the server's data.
        long friend = RoomTestSupport.register(loginId);
        FriendsTestSupport.server().data.rooms.get(room.getId()).members.put(friend, ServerData.GUEST);
        FriendsTestSupport.server().data.users.get(me).friends.add(friend);
        FriendsTestSupport.server().data.users.get(friend).friends.add(me);
        return friend;
    }

    /** J51: in the 1:1 room opened from a friend's profile, the read packets of her engine mark one's own posts read. */
    @Test
    public void theFriendsReadPacketMarksOwnPostsRead() throws Exception {
        // The member socket sends the friend's engine packets in this test.
        memberEngine("room51r");
        long friend = friendInTheRoom("room51rc");
        stored(1, friend, "from a friend");
        RoomActivity screen = start();
        tapIcon(screen, "from a friend");
        await(() -> FriendsTestSupport.userDialog() != null);
        FriendsTestSupport.userDialog().findViewById(R.id.chatButton).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The 1:1 room is built from the intent the first room started and kept in privateScreen
        // as a second screen.
        privateScreen = Robolectric.buildActivity(RoomActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RoomActivity chat = privateScreen.get();
        assertTrue(chat.roomLogic.isPrivateRoom());
        // The 1:1 room's own engine network, which the friend joins next.
        long network = chat.roomLogic.getNetworkRoomId();
        TestServer.sendToEngineServer(member, TestServer.QUERY, friend, network, "members");
        for (String text : new String[] { "first", "second" }) {
            ((EditText) chat.findViewById(R.id.sendPacketContent)).setText(text);
            // Each text goes out through the send button and is awaited in the list before the
            // next one is sent.
            chat.findViewById(R.id.pumpkin_button).performClick();
            await(() -> shows(chat, text));
        }
        // Nothing is read yet, so the first post's read mark is hidden.
        assertEquals(View.GONE, rowView(chat, "first", R.id.mark).getVisibility());

        // her engine got both posts and reads them
        TestServer.receiveFromEngineServer(member, TEXT);
        // The two sent posts are the newest in the local database, so their ids are last - 1 and
        // last.
        int last = SqliteWrapper.getInstance().getLatestPostId(app(), chat.roomLogic.getRoomId());
        for (int postId = last - 1; postId <= last; postId++) {
            // A 12-byte READ body: the post id and then the room id.
            TestServer.sendToEngineServer(member, READ, 0, friend, network, 0L, ByteBuffer.allocate(12).putInt(postId).putLong(chat.roomLogic.getRoomId()).array());
        }
        // Both marks become visible once both read packets are handled.
        await(() -> rowView(chat, "first", R.id.mark).getVisibility() == View.VISIBLE && rowView(chat, "second", R.id.mark).getVisibility() == View.VISIBLE);
    }

    /**
     * J110: two posts pushed while the app was away are read once the room shows them: her engine gets the read
     * packets, and once the app is left neither the unread reminder nor the rooms tab of the next start counts any.
     */
    @Test
    public void postsShownOnOpeningTheRoomAreRead() throws Exception {
        prepare("room110");
        guestEngine();
        // Two posts are pushed before the room opens, ids 1 and 2, from the guest.
        PushTestSupport.receive(PushTestSupport.chatPost(room.getId(), 1, guest, "room110g", "while away", room.getName()));
        PushTestSupport.receive(PushTestSupport.chatPost(room.getId(), 2, guest, "room110g", "and later", room.getName()));
        RoomActivity screen = start();
        assertTrue(shows(screen, "while away") && shows(screen, "and later"));
        // Showing them makes the app send read packets; only their kind is checked here.
        await(() -> sent(READ, ""));

        // back on the rooms tab the room's row counts none; once the app is left the reminder finds nothing unread
        this.screen.pause();
        mainScreen.pause().stop().restart().resume();
        MainTabRoomFragment rooms = (MainTabRoomFragment) mainScreen.get().tabAdapter.fragments[2];
        // The row's unread count view must be gone.
        await(() -> MainScreenTestSupport.row(rooms.roomListView, row(rooms, room.getId())).findViewById(R.id.postCount).getVisibility() == View.GONE);
        // Destroyed and nulled here, so closeRoom does not destroy it again.
        mainScreen.pause().stop().destroy();
        mainScreen = null;
        // The room stops last, so no screen of the app is in front when the reminder runs.
        this.screen.stop();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications from the two pushes are cleared, so any notification found afterwards was
        // posted by the reminder.
        manager.cancelAll();
        Intent reminder = new Intent(app(), NotificationReminderService.class);
        // onHandleIntent is called directly on the created service, running the reminder once on
        // this thread.
        Robolectric.buildIntentService(NotificationReminderService.class, reminder).create().get().onHandleIntent(reminder);
        // No notification under id 1 means the reminder found nothing unread.
        assertNull(shadowOf(manager).getNotification(1));
    }

    /** J74, J69: another member's forward of one's post (a type 52 push naming it) shows its mark on the open room. */
    @Test
    public void aMembersForwardShowsItsMarkOnTheOpenRoom() throws Exception {
        prepare("room74f");
        // Post 1 is this user's own, so another member's forward of it shows its mark here.
        stored(1, me, "worth passing on");
        RoomActivity screen = start();
        assertEquals(View.GONE, rowView(screen, "worth passing on", R.id.forwarded_layout).getVisibility());
        // A type 52 push from the guest whose text, 1, names the forwarded post.
        PushTestSupport.receive(PushTestSupport.chatPost(room.getId(), 2, guest, "room74fg", "1", room.getName()).put("post_type", 52));
        await(() -> rowView(screen, "worth passing on", R.id.forwarded_layout).getVisibility() == View.VISIBLE);
        // The count text reads 1 after a single forward.
        assertEquals("Forwarded 1 times", ((TextView) rowView(screen, "worth passing on", R.id.forwarded_text)).getText().toString());
    }

    /** The view of the row showing this post (its read mark, its forward count). */
    private static View rowView(RoomActivity screen, String text, int viewId) {
        // Unlike shows, this fails the test with an AssertionError when no post has the text, and
        // it expects that row to be laid out.
        for (int i = 0; i < screen.chatAdapter.getItemCount(); i++) {
            if (text.equals(screen.chatAdapter.getChatLog(i).getPostContent())) {
                return screen.chatList.getLayoutManager().findViewByPosition(i).findViewById(viewId);
            }
        }
        throw new AssertionError("no post " + text);
    }

    /** J38: a member is reported from her profile dialog, the room from the room menu; the server keeps both reports. */
    @Test
    public void memberAndRoomAreReported() throws Exception {
        prepare("room38");
        stored(1, guest, "rude words");
        RoomActivity screen = start();

        tapIcon(screen, "rude words");
        await(() -> FriendsTestSupport.userDialog() != null);
        // The negative button is clicked first, then the report button of the same dialog.
        FriendsTestSupport.userDialog().findViewById(R.id.negativeButton).performClick();
        FriendsTestSupport.userDialog().findViewById(R.id.reportButton).performClick();
        // The report on the member must name the guest who posted.
        ServerData.Report member = report(screen);
        assertEquals(guest, member.reportedUser);

        // The room menu's report item opens the same report screen, this time for the room.
        menu(screen, R.id.action_room_report);
        ServerData.Report whole = report(screen);
        assertEquals(room.getId(), whole.reportedRoom);
    }

    /** Fills in the report screen the room screen started (first reason) and sends it; the report as the server keeps it. */
    private ServerData.Report report(RoomActivity screen) throws Exception {
        // The room screen started the report screen with a plain start, and its intent must name
        // ReportActivity.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), open.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class, open).setup();
        ReportActivity report = controller.get();
        // The count is taken before sending, so reports.get(before) below is the new report.
        int before = FriendsTestSupport.server().data.reports.size();
        ListView reasons = report.findViewById(R.id.reportList);
        // Position 0 selects the first reason.
        reasons.performItemClick(null, 0, 0);
        report.findViewById(R.id.decisionButton).performClick();
        // Waits for both the completion dialog and the server's new report.
        await(() -> report.m_dialog != null && FriendsTestSupport.server().data.reports.size() > before);
        assertEquals(report.getString(R.string.report_completed_title), FriendsTestSupport.title(report.m_dialog));
        controller.pause().stop().destroy();
        return FriendsTestSupport.server().data.reports.get(before);
    }

    /**
     * Finds the post's row by exact text and clicks its icon view; idling runs what the click
     * posted.
     */
    private static void tapIcon(RoomActivity screen, String text) {
        for (int i = 0; i < screen.chatAdapter.getItemCount(); i++) {
            if (text.equals(screen.chatAdapter.getChatLog(i).getPostContent())) {
                screen.chatList.getLayoutManager().findViewByPosition(i).findViewById(R.id.icon).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no post has this text.
        throw new AssertionError("no post " + text);
    }

    /** J63: the host picks and trims an image; it becomes the room's icon and curtain on the server, and the room shows the curtain. */
    @Test
    public void pickedImageBecomesIconAndCurtain() throws Exception {
        // hero is set along with openness 1; the test then waits until the curtain button is shown
        // and enabled.
        prepare("room63", new JSONObject().put("openness", 1).put("hero", true));
        RoomActivity screen = start();
        await(() -> screen.curtainButton.isShown() && screen.curtainButton.isEnabled());
        screen.curtainButton.performClick();
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The image chooser is started for a result with request code 4.
        assertEquals(4, chooser.requestCode);
        // Returning a picked gallery URI makes the room start TrimActivity for a result.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent trim = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        ((BaseApplication) screen.getApplication()).pendingBitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // The trimmed image is handed over through the application's pendingBitmap, which must be
        // set before the trim result returns.
        shadowOf(screen).receiveResult(trim, Activity.RESULT_OK, new Intent());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ServerData.Room onServer = FriendsTestSupport.server().data.rooms.get(room.getId());
        // Both server paths stay empty until the uploads finish.
        await(() -> !onServer.iconPath.isEmpty() && !onServer.curtainPath.isEmpty());
        // the stored curtain in place of the theme-tinted landscape (Picasso hands decoded images
        // over in batches, 200 ms apart on the device's clock)
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The check requires no colour filter and a bitmap 448 wide, not the 640 of the
            // trimmed bitmap.
            return screen.backgroundImage.getColorFilter() == null && screen.backgroundImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) screen.backgroundImage.getDrawable()).getBitmap().getWidth() == 448;
        });
    }

    /** J67: a posted link gets the page's preview, and tapping the preview opens the page. */
    @Test
    public void postedLinkIsPreviewedAndOpened() throws Exception {
        // The server returns this HTML under /page/article67, and its title is what the preview
        // must show.
        FriendsTestSupport.server().data.pages.put("article67", "<html><head><title>Article 67</title></head><body></body></html>");
        String url = FriendsTestSupport.server().url() + "/page/article67";
        prepare("room67");
        // The guest's post holds the link after other text.
        stored(1, guest, "read " + url);
        RoomActivity screen = start();

        // The preview lives in the first row's article view; the test waits until it is visible.
        View article = screen.chatList.getLayoutManager().findViewByPosition(0).findViewById(R.id.article);
        await(() -> article.getVisibility() == View.VISIBLE);
        assertEquals("Article 67", ((TextView) article.findViewById(R.id.article_title)).getText().toString());
        article.performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        // The tap must open the page with ACTION_VIEW on the exact URL.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(url, page.getDataString());
    }

    /** J66: a tapped received file is requested from the peers once at a time, and saved to the downloads when it came. */
    @Test
    public void receivedFileIsRequestedAfterConfirming() throws Exception {
        memberEngine("room66");
        long holder = memberInTheRoom("room66b");
        long net = Long.parseLong(room.getIdText());
        // A type 29 post naming notes.txt at 20012 bytes, the length of the content sent below.
        stored(1, 29, holder, "{\"name\":\"notes.txt\",\"size\":\"20012\"}");
        RoomActivity screen = start();

        View file = screen.chatList.getLayoutManager().findViewByPosition(0).findViewById(R.id.file);
        // The first tap asks to download, and confirming records a request for post 1.
        file.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.room_file_check_down_load), dialogText(screen, R.id.message));
        RoomTestSupport.confirm(screen.currentDialog);
        assertEquals(screen.getString(R.string.room_file_file_start_download), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.roomLogic.hasFileRequest(room.getId(), 1));

        // A second tap while that request is open only shows the downloading toast, so the file is
        // asked for once.
        file.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.room_file_file_downloading), ShadowToast.getTextOfLatestToast());

        // the holder's engine answers the check, is asked for the file and sends its two parts to the room's network
        ByteArrayOutputStream downloads = new ByteArrayOutputStream();
        // A stream is registered at the downloads URI with id 1 to catch the saved file.
        shadowOf(screen.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), downloads);
        TestServer.receiveFromEngineServer(member, FILE_CHECK);
        // The holder answers the check for post 1 with a 16-byte body of her id, the post id and
        // 1.
        TestServer.sendToEngineServer(member, FILE_CHECK, 1, holder, net, me, ByteBuffer.allocate(16).putLong(holder).putInt(1).putInt(1).array());
        TestServer.receiveFromEngineServer(member, FILE_REQUEST);
        // 20000 dots plus twelve bytes, 20012 in all, sent in two parts.
        String content = ".".repeat(20000) + "twelve bytes";
        for (int index = 0; index < 2; index++) {
            // Part 0 is bytes 0 to 19999 and part 1 the last 12; Math.min stops the second part at
            // the end.
            byte[] part = content.substring(index * 20000, Math.min(content.length(), index * 20000 + 20000)).getBytes("UTF-8");
            // Each part's header gives post id 1, the part index, the total length and the room
            // id, then the part's length and bytes.
            TestServer.sendToEngineServer(member, FILE_DATA, 0, holder, net, 0L, ByteBuffer.allocate(48 + part.length).putInt(1).putInt(index)
                    .putLong(0L).putLong(content.length()).putLong(room.getId()).putLong(0L).putInt(part.length).put(part).array());
            // After part 0 the row must read 50.0%, one part of two, not 20000 of 20012 bytes,
            // which would be 99.9%.
            if (index == 0) {
                // the row shows how much of the file came
                await(() -> ((TextView) screen.chatList.getLayoutManager().findViewByPosition(0).findViewById(R.id.file_size))
                        .getText().toString().startsWith("50.0% / "));
            }
        }
        // The file is saved once the database has a downloaded path for post 1.
        await(() -> SqliteWrapper.getInstance().getDownloadedFilePath(app(), room.getId(), 1) != null);
        assertEquals(content, downloads.toString("UTF-8"));
        // With the file done, a new request is allowed again.
        assertTrue(screen.roomLogic.canRequestFile());
    }

    /** J52: a text holding one of the room's NG words is refused by the server; its row stays marked not sent, the word and the notice are shown, and the peers get nothing. */
    @Test
    public void textWithAnNgWordIsRefused() throws Exception {
        // ng_enable turns the filter on, and ng_words holds the two words rude and awful.
        prepare("room52n", new JSONObject().put("openness", 1).put("ng_enable", true).put("ng_words", "rude awful"));
        guestEngine();
        RoomActivity screen = start();
        ((EditText) screen.findViewById(R.id.sendPacketContent)).setText("how awful of you");
        screen.findViewById(R.id.pumpkin_button).performClick();

        await(() -> screen.getString(R.string.room_send_ng_word).equals(ShadowToast.getTextOfLatestToast()));
        // A second toast names the word that matched, awful.
        assertTrue(ShadowToast.showedToast("awful"));
        // The row keeps its not-sent mark.
        await(() -> rowView(screen, "how awful of you", R.id.mark).getVisibility() == View.VISIBLE);
        // The server's post counter stays at 0, so nothing was stored.
        assertEquals(0, FriendsTestSupport.server().data.rooms.get(room.getId()).postId);
        // No TEXT datagram with the text reached the guest either.
        assertFalse(sent(TEXT, "how awful"));
    }

    /**
     * J54, J50: a photo and a text sent while the device is offline wait in the room marked not sent;
     * back online, the room tick sends both again, the photo with its image.
     */
    @Test
    public void photoSentOfflineIsSentAgainByTheRoomTick() throws Exception {
        prepare("room54r");
        guestEngine();
        RoomActivity screen = start();
        // Lets the gallery pick resolve on the device; the bottom menu is then opened to reach the
        // image button.
        RoomTestSupport.installGallery(screen);
        screen.findViewById(R.id.bottom_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.imageButton.performClick();
        // The chooser is started while still online; only its result is delivered offline.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        File photo = new File(app().getCacheDir(), "photo54.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The real default is kept so finally can restore it even when an assertion fails, leaving
        // later tests online.
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(OFFLINE);
        try {
            shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // Picks compress-and-post from the image context menu, which leads to a confirm
            // dialog.
            screen.onContextItemSelected(new RoboMenuItem(R.id.image_compress_and_post));
            await(() -> screen.currentDialog instanceof androidx.appcompat.app.AlertDialog && screen.currentDialog.isShowing());
            ((androidx.appcompat.app.AlertDialog) screen.currentDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> screen.getString(R.string.room_send_failed).equals(ShadowToast.getTextOfLatestToast()));
            // The failed post is stored under POST_ID_SEND_FAILED with type 4, the type image
            // posts have elsewhere in this class.
            assertEquals(4, SqliteWrapper.getInstance().getChatLog(app(), room.getId(), ChatLogData.POST_ID_SEND_FAILED).getPostType());
            // No image data reached the guest while offline.
            assertFalse(sent(IMAGE_DATA, ""));
            // The toast count is taken before the text send, so the test waits for a new toast
            // rather than the photo's.
            int toasts = ShadowToast.shownToastCount();
            ((EditText) screen.findViewById(R.id.sendPacketContent)).setText("and a caption");
            screen.findViewById(R.id.pumpkin_button).performClick();
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(screen.getString(R.string.room_send_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            ProxySelector.setDefault(online);
        }

        // Back online, the room tick resends both with no further action by the test.
        await(() -> sent(IMAGE_DATA, "") && sent(TEXT, "and a caption"));
        // No row is left under the failed id.
        assertNull(SqliteWrapper.getInstance().getChatLog(app(), room.getId(), ChatLogData.POST_ID_SEND_FAILED));
        // The server counted exactly two posts.
        assertEquals(2, FriendsTestSupport.server().data.rooms.get(room.getId()).postId);
        // Both of the last two rows must now have a post id above 0.
        await(() -> screen.chatAdapter.getChatLog(screen.chatAdapter.getItemCount() - 1).getPostId() > 0
                && screen.chatAdapter.getChatLog(screen.chatAdapter.getItemCount() - 2).getPostId() > 0);
    }

    /** J53: the stamp panel's last tab leads to the shop, which lists the shop's stamps. */
    @Test
    public void stampPanelsShopTabOpensTheShop() throws Exception {
        RoomActivity screen = open("room53s");
        screen.findViewById(R.id.stamp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = screen.findViewById(R.id.viewPager);
        // The last tab of the stamp pager is the shop tab.
        int shopTab = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(shopTab);
        shadowOf(Looper.getMainLooper()).idle();
        // instantiateItem returns the page the pager already holds for that position.
        RoomStampFragment page = (RoomStampFragment) pager.getAdapter().instantiateItem(pager, shopTab);
        assertTrue(page.shopLayout.isShown());

        page.getView().findViewById(R.id.stampShopText).performClick();
        // The shop is started for a result, and its intent is used to build it.
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        StampShopActivity shop = Robolectric.buildActivity(StampShopActivity.class, open).setup().get();
        // Waits until the shop lists five stamps, the third with id 1.
        await(() -> shop.stampAdapter.getCount() == 5 && shop.stampAdapter.getItem(2).getStampData().getId() == 1);
    }

    /** J54: a photo taken with the device's camera app, through the app's file provider, is sent to the room. */
    @Test
    public void photoTakenWithTheCameraIsSent() throws Exception {
        prepare("room54c");
        guestEngine();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // with the camera allowed the room starts its preview as it resumes
        RoomTestSupport.installFrontCamera();
        RoomActivity screen = start();
        // Registers a handler for ACTION_IMAGE_CAPTURE before the camera item is tapped.
        RoomTestSupport.installApp(screen, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        screen.findViewById(R.id.bottom_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.carotenBarView.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 1, with an EXTRA_OUTPUT URI from the app's file provider.
        assertEquals(1, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.veldevo.welvorix.android.fileprovider", output.getAuthority());
        // The JPEG is written to that URI through the content resolver, where the camera app would
        // write it.
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The result carries no data intent; the photo exists only at the output URI.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        screen.onContextItemSelected(new RoboMenuItem(R.id.image_compress_and_post));
        RoomActivityTest.confirm(screen);
        // Counted as sent once its image data reaches the guest.
        await(() -> sent(IMAGE_DATA, ""));
    }

    /** J55: after one file is sent, the file button picks and sends a second one in the same visit. */
    @Test
    public void twoFilesAreSentInOneVisit() throws Exception {
        prepare("room55t");
        guestEngine();
        RoomActivity screen = start();
        screen.findViewById(R.id.bottom_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same steps run twice; the second pass checks that the button still opens the picker
        // after one send.
        for (String name : new String[] { "first.txt", "second.txt" }) {
            screen.carotenBarView.findViewById(R.id.file).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
            // The file picker uses request code 14.
            assertEquals(14, picker.requestCode);
            File file = new File(app().getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each file's text names it, e.g. notes in first.txt.
                out.write(("notes in " + name).getBytes("UTF-8"));
            }
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            RoomActivityTest.confirm(screen);
            // The FILE datagram to the guest must carry the file name.
            await(() -> sent(FILE, name));
        }
    }

    /** J56: "Live video" from the movie button's menu opens its picker again after the first pick came back. */
    @Test
    public void liveVideoOpensItsPickerTwice() throws Exception {
        RoomActivity screen = open("room56t");
        // A handler for the video pick intent is registered so the picker can start.
        RoomTestSupport.installApp(screen, new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        screen.findViewById(R.id.bottom_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int pick = 0; pick < 2; pick++) {
            screen.carotenBarView.findViewById(R.id.movie).performClick();
            // Picks Live video from the movie button's context menu directly.
            screen.onContextItemSelected(new RoboMenuItem(R.id.movie_live_streaming));
            ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
            // Request code 15 on both passes.
            assertEquals(15, picker.requestCode);
            // Cancelled, so the second pass begins after a pick that came back empty.
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        }
    }

    /** J73: the host bans this member on the server; the room-exit push asks her to delete the room, and it leaves her list. */
    @Test
    public void bannedMemberIsToldAndTheRoomLeavesTheList() throws Exception {
        prepare("room73b");
        // A second room of this user, which must still be listed at the end.
        RoomData other = RoomTestSupport.createRoom("Other room73b", new JSONObject().put("openness", 1));
        // The roles swap as in J41: the second user hosts and this user is a guest.
        long host = guest;
        ServerData.Room onServer = FriendsTestSupport.server().data.rooms.get(room.getId());
        onServer.members.put(host, ServerData.HOST);
        onServer.members.put(me, ServerData.GUEST);
        RoomActivity screen = start();
        mainScreen.pause().stop();   // under the room, as the host stops it
        // The host's SET_ROOM_MEMBERS call, with entrance 0 and beast_id naming this user, bans
        // her on the server.
        TestServer.post(ApiEndpoints.SET_ROOM_MEMBERS, new JSONObject().put("room_id", room.getId()).put("user_id", host)
                .put("entrance", 0).put("beast_id", "" + me));

        // The last push the server addressed to this user is delivered to the app.
        PushTestSupport.receive(PushTestSupport.lastPushTo(me));
        assertEquals(screen.getString(R.string.room_info_delete), dialogText(screen, R.id.message));
        RoomTestSupport.confirm(screen.currentDialog);
        // Confirming removes her from the server's members and finishes the room screen.
        await(() -> !onServer.members.containsKey(me) && screen.isFinishing());
        // back on the rooms tab her other room is listed, and this one no more
        mainScreen.restart().resume();
        MainTabRoomFragment rooms = (MainTabRoomFragment) mainScreen.get().tabAdapter.fragments[2];
        // The other room stays listed while this room's row is gone.
        await(() -> row(rooms, other.getId()) >= 0 && row(rooms, room.getId()) < 0);
    }
}
