/*
 * Drives the room screen under Robolectric against a shared test server, checking what each user
 * action stores on the device and what it hands to the P2P engine. Every test first calls login,
 * which logs a user in, opens a recording socket for a second member, connects the engine and
 * creates a room; enter then registers a main-tab logic and builds the activity for that room.
 * Outgoing traffic is checked through sent, which scans the datagrams the member socket recorded,
 * and local storage through storedPost. tearDown resets the activity, session and server lists so
 * the next test starts fresh, and it relies on login having run because it closes member.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.db.SqliteWrapper;
import app.net.TestServer;
import app.room.handlers.RoomStampFragment;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.ServerListManager;
import app.welvorix.callback.WelvorixLogic;

import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.contact.SelectContactActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;

import core.net.LinkcastLogic;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * J50–J62: the room screen, entered as the main tab enters it. What it hands the P2P engine is
 * read from the datagrams that the engine server relays to another member of the room (a plain
 * socket that answers nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {

    /** Datagram kinds of the engine stand-in (byte 4 of its header). */
    private static final int NCON = 2, TEXT = 32, STAMP = 33, FILE = 35, CONTACT = 37, QUESTIONNAIRE = 41,
            QUESTIONNAIRE_ANSWER = 42, CAST_FINISH = 48, FILE_DATA = 68, IMAGE_DATA = 69, FILE_REQUEST = 106;
    /**
     * Id of the second room member: it queries the engine server under this id, stored posts from
     * others carry it as author, and the shared friend has it.
     */
    private static final long OTHER = 77L;

    /**
     * Created only in login, so every test must call login before tearDown closes it.
     */
    private DatagramSocket member;
    /**
     * Filled by the recording socket with each datagram the member receives; sent searches all of
     * it, so once a match is recorded it stays true for the rest of the test.
     */
    private final List<byte[]> datagrams = new ArrayList<>();
    /**
     * Set only by enter; tearDown checks it for null before pausing and destroying.
     */
    private ActivityController<RoomActivity> controller;
    /**
     * This user's id from login, used as the engine connect id and as the author filter in
     * storedPost.
     */
    private long me;
    /**
     * The room made in login; getIdText parsed to a long is the network id that datagrams are
     * matched against, while getId keys device storage and the server's room table.
     */
    private RoomData room;

    @BeforeClass
    public static void server() throws Exception {
        // Gets the shared test server once for the whole class, before any test logs in.
        TestServer.get();
    }

    @After
    public void tearDown() {
        // Pause and stop come first, then the looper is idled so posts queued while stopping run
        // before destroy.
        if (controller != null) {
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
        }
        // The logic singletons outlive the activity, so the session and both server lists are
        // reset here; otherwise the next test would see this test's login.
        WelvorixLogic.getInstance().clearSession();
        ServerListManager.getInstance().allServers.clear();
        ServerListManager.getInstance().availableServers.clear();
        member.close();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logged in, the engine connected to the engine server, in a new group room with another member. */
    private void login(String loginId, boolean hero) throws Exception {
        // The user is logged in before the engine connects with that id, and the engine is ready
        // before the room is created.
        me = RoomTestSupport.login(loginId);
        // Recording starts before any traffic, so no datagram for the room is missed.
        member = TestServer.recordingMember(datagrams);
        // Constructed only for what its constructor does; the instance is not kept.
        new PlatformWrapper();
        TestServer.useEngineServer();
        // Connects to the loopback address, passing this user's id as text.
        WelvorixLogic.getInstance().connect("127.0.0.1", String.valueOf(me));
        // Polls until the engine reports isReady.
        await(() -> WelvorixLogic.getInstance().isReady);
        // openness, room_tag and hero are the new room's settings; only the hero cast test passes
        // hero true.
        room = RoomTestSupport.createRoom("Room", new JSONObject().put("openness", 1).put("room_tag", "talk").put("hero", hero));
        // The other member sends a members query under the room's network id before the screen
        // opens, so it is known to the engine server in that network.
        TestServer.sendToEngineServer(member, TestServer.QUERY, OTHER, Long.parseLong(room.getIdText()), "members");
        // Puts the room into the device database next to the chat logs that the tests store.
        SqliteWrapper.getInstance().addRoomData(context(), new DetailRoomData(room, 0, 0, 0, 1, 0));
        // Granted up front so the voice and video casting tests run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        RoomTestSupport.installFrontCamera();
    }

    /** Runs the main looper's clock on, for the screen's delayed posts. */
    private static void later(long millis) {
        // idleFor advances the looper's fake clock and runs every post that falls due. For
        // example, later(1500) runs a post delayed by 1000 ms but not one delayed by 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The room screen as the main tab opens it (scene ROOM). */
    private RoomActivity enter(MainTabLogic main) {
        // Marks the room as hosted and selected, the two steps the main tab takes before it starts
        // the screen.
        main.listState.markAsHost(room.getId());
        main.selectedRoom = room;
        // The logic travels as the key that registerLogic returns, since an intent carries only
        // parcelable or primitive extras, not the logic object.
        Intent intent = new Intent(context(), RoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(main))
                .putExtra("room_id", room.getId());
        // setup drives the activity through create, start, resume and visible in order.
        controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        // Runs posts queued while the screen came up, before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private RoomActivity enter() {
        return enter(RoomTestSupport.mainTabLogic(room));
    }

    /** Whether a datagram of this kind for the room's network, carrying text, reached the other member. */
    private boolean sent(int kind, String text) {
        // kind is one of the datagram constants above; the network id is room's getIdText parsed
        // to a long.
        return TestServer.received(datagrams, kind, Long.parseLong(room.getIdText()), text);
    }

    /** This user's stored post of that type in the room, or null. */
    private ChatLogData storedPost(int postType) {
        // Reads at most 100 logs and returns the first one of the type written by this user, so if
        // two posts of one type exist only the first returned is seen.
        for (ChatLogData log : SqliteWrapper.getInstance().getChatLogs(context(), room.getId(), 100, 0L, 0L)) {
            if (log.getPostType() == postType && log.getPostBy() == me) {
                return log;
            }
        }
        // Null when this user has no post of that type, which the blank-text case asserts.
        return null;
    }

    private static void storeOthersPost(long roomId, int postId, int postType, String content, long postAt) {
        // Stored with OTHER as author, so storedPost never returns it.
        SqliteWrapper.getInstance().addChatData(context(), ChatLogData.create(roomId, postId, postType, OTHER, "Ann", postAt, content));
    }

    static void confirm(RoomActivity screen) throws Exception {
        // Polls until the screen's current dialog is a showing AlertDialog, then taps its positive
        // button and idles so the confirmed action's posts run.
        await(() -> screen.currentDialog instanceof AlertDialog && screen.currentDialog.isShowing());
        ((AlertDialog) screen.currentDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(String name, byte[] content) throws Exception {
        // Written into the app cache directory so that a file URI to it resolves, overwriting any
        // earlier file of that name.
        File file = new File(context().getCacheDir(), name);
        // try-with-resources closes the stream, so the content is complete on disk before the
        // screen opens it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** J50: entering a room. */
    @Test
    public void enteringShowsTheStoredHistoryJoinsTheNetworkAndAsksForTheRest() throws Exception {
        // Each test logs in with its own login id.
        login("room50", false);
        for (int postId = 1; postId <= 3; postId++) {
            // Three posts by the other member, a minute old and one millisecond apart, so they
            // sort as 1, 2, 3.
            storeOthersPost(room.getId(), postId, 0, "old " + postId, System.currentTimeMillis() - 60000 + postId);
        }
        // With the server's last post id at 5 and the device holding 1 to 3, posts 4 and 5 are the
        // gap.
        TestServer.get().data.rooms.get(room.getId()).postId = 5;   // two posts only the peers have

        RoomActivity screen = enter();
        // Compared with == to check that the screen holds the very instance the engine treats as
        // current.
        assertTrue(screen.roomLogic == LinkcastLogic.getInstance().getCurrentRoomLogic());
        await(() -> screen.chatAdapter.getItemCount() == 3);
        // An NCON datagram for the room's network reached the member, so the screen joined the
        // network.
        await(() -> sent(NCON, ""));
        // The server counts exactly one visitor to the room: this user.
        await(() -> TestServer.get().data.rooms.get(room.getId()).totalVisitors == 1);
        // the room tick hands the two missing posts to the completion that fetches them
        await(() -> LinkcastLogic.getInstance().completionLogic.receiveData.containsKey(room.getId())
                && LinkcastLogic.getInstance().completionLogic.receiveData.get(room.getId()).getPostIds()
                .equals(new HashSet<>(Arrays.asList(4, 5))));
    }

    /** J51: pulling the history down. */
    @Test
    public void pullingDownShowsOlderPostsThenAsksThePeersForTheMissingOnes() throws Exception {
        login("room51", false);
        // Post n is stamped at start plus n seconds, so post 40 is 40000 ms after start; all lie
        // in the past and run in post-id order.
        long start = System.currentTimeMillis() - 600000;
        for (int postId = 3; postId <= 40; postId++) {   // this user's earlier posts; 1 and 2 are not on the device
            SqliteWrapper.getInstance().addChatData(context(), ChatLogData.create(room.getId(), postId, 0, me, "Me", start + postId * 1000L, "post " + postId));
        }
        RoomActivity screen = enter();
        // Of the 38 stored posts, ids 3 to 40, only 30 are shown at first.
        await(() -> screen.chatAdapter.getItemCount() == 30);

        SwipeRefreshLayout pull = screen.findViewById(R.id.swipelayout);
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly instead of simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set to refreshing as a drag would do; the screen must clear it again.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // the eight older posts come in under one date row
        await(() -> screen.chatAdapter.getItemCount() == 39 && screen.chatAdapter.getChatLog(1).getPostId() == 3);
        // After a further 1500 ms the spinner must be off.
        later(1500);
        assertFalse(pull.isRefreshing());
        // pulled again at the oldest post on the device, the posts before it are asked for
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Posts 1 and 2, absent from the device, are the ones handed to completion.
        await(() -> LinkcastLogic.getInstance().completionLogic.receiveData.containsKey(room.getId())
                && LinkcastLogic.getInstance().completionLogic.receiveData.get(room.getId()).getPostIds()
                .equals(new HashSet<>(Arrays.asList(1, 2))));
    }

    /** J52: a text message. */
    @Test
    public void aTypedTextIsPostedStoredAndHandedToTheEngine() throws Exception {
        login("room52", false);
        RoomActivity screen = enter();
        // blanks alone are cleared, not sent
        ((EditText) screen.findViewById(R.id.sendPacketContent)).setText("   ");
        screen.findViewById(R.id.pumpkin_button).performClick();
        assertEquals("", ((EditText) screen.findViewById(R.id.sendPacketContent)).getText().toString());
        assertNull(storedPost(0));
        ((EditText) screen.findViewById(R.id.sendPacketContent)).setText("hello room");
        screen.findViewById(R.id.pumpkin_button).performClick();

        // Waits for the TEXT datagram before checking storage, then expects the field to be
        // emptied.
        await(() -> sent(TEXT, "hello room"));
        assertEquals("hello room", storedPost(0).getPostContent());
        assertEquals("", ((EditText) screen.findViewById(R.id.sendPacketContent)).getText().toString());
    }

    /** J53: a stamp from the stamp panel. */
    @Test
    public void aStampTappedInThePanelIsSent() throws Exception {
        login("room53", false);
        // The stamp list belongs to a user-wide singleton, so it is cleared and given a single
        // stamp with id 1.
        MainUserData.getInstance().stamps.clear();
        MainUserData.getInstance().stamps.add(new StampData(1, "Hello", 4, 0, "Greetings", "Studio A"));
        RoomActivity screen = enter();
        // Opens the stamp panel; the idle lets its pager come up.
        screen.findViewById(R.id.stamp).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = screen.findViewById(R.id.viewPager);
        // The pager's first fragment is built through its adapter; finishUpdate commits the
        // fragment transaction and the idle lets its views be created.
        RoomStampFragment page = (RoomStampFragment) pager.getAdapter().instantiateItem(pager, 0);
        pager.getAdapter().finishUpdate(pager);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = page.stampGrid;
        // Clicks grid cell 2, which the stored post records as index 2.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        page.coverLayout.getChildAt(page.coverLayout.getChildCount() - 1).performClick();   // the enlarged stamp

        // The STAMP datagram must carry stamp_id, and the post stored as type 3 holds exactly
        // stamp_id 1 and index 2.
        await(() -> sent(STAMP, "stamp_id"));
        assertEquals(new JSONObject().put("stamp_id", 1).put("index", 2).toString(), storedPost(3).getPostContent());
    }

    /** J54: a photo from the gallery, compressed. */
    @Test
    public void aPickedPhotoIsConfirmedPostedAndSentInParts() throws Exception {
        login("room54", false);
        RoomActivity screen = enter();
        screen.findViewById(R.id.bottom_menu).performClick();   // the attachment bar with its image button
        shadowOf(Looper.getMainLooper()).idle();
        // imageButton exists only once the attachment bar has opened.
        assertTrue(screen.imageButton != null);
        // A real 64 by 48 JPEG, so decoding and compression have an actual image to work on.
        File photo = new File(context().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Hands the photo back as the gallery would, under request code 1.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Choosing compress-and-post raises the confirmation that confirm then accepts.
        screen.onContextItemSelected(new RoboMenuItem(R.id.image_compress_and_post));
        confirm(screen);

        // The image goes out as IMAGE_DATA and the post is stored as type 4.
        await(() -> sent(IMAGE_DATA, ""));
        assertTrue(storedPost(4) != null);
    }

    /** J55: a file from the attachment bar. */
    @Test
    public void aChosenFileIsConfirmedMovedAndAnnounced() throws Exception {
        login("room55", false);
        RoomActivity screen = enter();
        screen.findViewById(R.id.bottom_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file button starts a picker for result with request code 14; the test feeds the
        // answer back itself.
        screen.findViewById(R.id.file).performClick();
        assertEquals(14, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // ASCII only, so 6 + 29979 + 15 = 30000 bytes, with the two marker strings at the very
        // start and the very end.
        File notes = file("notes.txt", ("agenda" + ".".repeat(29979) + "meeting at noon").getBytes(StandardCharsets.UTF_8));   // two parts
        screen.onActivityResult(14, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        confirm(screen);

        // The announcement carries the file name; the post is stored as type 29.
        await(() -> sent(FILE, "notes.txt"));
        assertTrue(storedPost(29).getPostContent().contains("notes.txt"));
        // the other member's engine asks for the whole file: both parts reach it in the room's network
        TestServer.sendToEngineServer(member, FILE_REQUEST, 0, OTHER, Long.parseLong(room.getIdText()), 0L, ByteBuffer.allocate(32)
                .putLong(room.getId()).putInt(storedPost(29).getPostId()).putInt(0).putInt(0).putInt(-1).putLong(0L).array());
        // The request above is 32 bytes: the room id (8), the post id (4), three ints 0, 0 and -1
        // (12), and a zero long (8). The two marker strings sit in different parts, so finding
        // both shows that both FILE_DATA datagrams arrived.
        await(() -> sent(FILE_DATA, "agenda") && sent(FILE_DATA, "meeting at noon"));
    }

    /** J56: a video file or a live stream. */
    @Test
    public void theMovieMenuOpensTheFilePickerOrStartsALiveStream() throws Exception {
        login("room56", false);
        RoomActivity screen = enter();
        // Posting a movie file starts the same picker request code 14 as the file button.
        screen.onContextItemSelected(new RoboMenuItem(R.id.movie_post_file));
        assertEquals(14, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "movies";
        player.activityInfo.name = "Movies";
        // Registers an activity that answers the video pick intent before live streaming is
        // chosen.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(pick, player);
        screen.onContextItemSelected(new RoboMenuItem(R.id.movie_live_streaming));
        // Live streaming starts an activity for result with code 15 and turns video casting on.
        assertEquals(15, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertTrue(screen.roomLogic.videoCasting);
    }

    /** J58: a friend's contact card. */
    @Test
    public void aFriendPickedOnTheContactScreenIsSharedAsACard() throws Exception {
        login("room58", false);
        MainTabLogic main = RoomTestSupport.mainTabLogic(room);
        // The friend list lives on the main tab logic, so it is set before entering; the one
        // friend has OTHER's id, the name Ann and the text hi there.
        main.stampDetailLogic.setFriendList(new ArrayList<>(Arrays.asList(new UserData(OTHER, "Ann", "", "hi there", 1))));
        RoomActivity screen = enter(main);
        // The chooser is opened through the room window, which starts the contact screen for
        // result.
        screen.roomLogic.roomWindow.openContactChooser();
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Built from the very intent the room screen started, so all of its extras arrive.
        SelectContactActivity contacts = Robolectric.buildActivity(SelectContactActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = contacts.findViewById(R.id.friendListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        contacts.findViewById(R.id.decisionButton).performClick();
        // Picking a friend and tapping decision finishes the contact screen with a result.
        assertTrue(contacts.isFinishing());

        // Feeds that result back under request code 18, as the system would.
        screen.onActivityResult(18, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // Lets posts delayed up to 600 ms run before waiting for the datagram.
        later(600);
        await(() -> sent(CONTACT, "hi there"));
        // The post stored as type 32 holds the friend's name.
        assertTrue(storedPost(32).getPostContent().contains("\"name\":\"Ann\""));
    }

    /**
     * With an empty friend list, tapping decision must leave the contact screen open.
     */
    @Test
    public void withNoFriendsTheContactScreenStaysOpenWhenDecisionIsTapped() throws Exception {
        login("room58n", false);
        MainTabLogic main = RoomTestSupport.mainTabLogic(room);
        main.stampDetailLogic.setFriendList(new ArrayList<>());
        RoomActivity screen = enter(main);
        screen.roomLogic.roomWindow.openContactChooser();
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectContactActivity contacts = Robolectric.buildActivity(SelectContactActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        contacts.findViewById(R.id.decisionButton).performClick();
        assertFalse(contacts.isFinishing());
    }

    /** J59: posting a questionnaire. */
    @Test
    public void aQuestionnaireIsWrittenAndPostedToTheRoom() throws Exception {
        login("room59", false);
        RoomActivity screen = enter();
        // Starts the questionnaire screen for result; it is then built from that intent.
        screen.roomLogic.roomWindow.openQuestionnaire();
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        QuestionnaireActivity poll = Robolectric.buildActivity(QuestionnaireActivity.class, open).setup().get();
        ((EditText) poll.findViewById(R.id.sendPacketContent)).setText("Pizza tonight?");
        // Sending from the questionnaire screen posts straight to the room; no result is fed back
        // here.
        poll.findViewById(R.id.pumpkin_button).performClick();

        await(() -> sent(QUESTIONNAIRE, "Pizza tonight?"));
        // The question is stored as type 35.
        assertTrue(storedPost(35).getPostContent().contains("Pizza tonight?"));
    }

    /** J60: answering a questionnaire. */
    @Test
    public void aQuestionnaireInTheChatIsAnswered() throws Exception {
        login("room60", false);
        // A questionnaire by the other member with post id 1, stored as type 35 with its question
        // under message.
        storeOthersPost(room.getId(), 1, 35, new JSONObject().put("message", "Pizza tonight?").toString(), System.currentTimeMillis() - 1000);
        RoomActivity screen = enter();
        // Waits until the chat list has drawn the yes button.
        await(() -> screen.chatList.findViewById(R.id.yes_button) != null);
        screen.chatList.findViewById(R.id.yes_button).performClick();

        // The answer datagram must carry the text 1_1, and the room window then records post 1 as
        // answered.
        await(() -> sent(QUESTIONNAIRE_ANSWER, "1_1"));
        assertTrue(screen.roomLogic.roomWindow.hasAnsweredQuestionnaire(1));
    }

    /** J61: the hero cast and its mic. */
    @Test
    public void theHeroCastStartsTogglesItsMicAndStops() throws Exception {
        // hero is true so the room shows the start_hero button.
        login("room61", true);
        RoomActivity screen = enter();
        RoomLogic logic = screen.roomLogic;
        screen.findViewById(R.id.start_hero).performClick();
        // Starting the hero cast turns hero, video and voice casting on together.
        assertTrue(logic.heroCasting && logic.videoCasting && logic.voiceCasting);

        screen.findViewById(R.id.mic).performClick();
        // The mic toggles voice only; video keeps running.
        assertTrue(logic.videoCasting);
        assertFalse(logic.voiceCasting);

        screen.findViewById(R.id.start_hero).performClick();
        // A second tap stops everything, and a CAST_FINISH datagram follows.
        assertFalse(logic.casting || logic.heroCasting || logic.videoCasting);
        await(() -> sent(CAST_FINISH, ""));
    }

    /** J62: push to talk and the speaker. */
    @Test
    public void holdingTheSendButtonTalksUntilReleasedAndTheSpeakerMutes() throws Exception {
        login("room62", false);
        RoomActivity screen = enter();
        RoomLogic logic = screen.roomLogic;
        View button = screen.findViewById(R.id.pumpkin_button);
        // Both events share one down time; the up event is stamped 2000 ms later.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A down touch followed by a long click starts talking: voice casting on, video off.
        button.performLongClick();
        assertTrue(logic.voiceCasting);
        assertFalse(logic.videoCasting);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 0, 0, 0));
        // Lifting the finger ends both voice casting and casting.
        assertFalse(logic.voiceCasting || logic.casting);

        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // The voice-call volume starts at 3, so the mute can be seen dropping it to 0.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_speaker));
        // The speaker menu item opens the volume dialog, and tapping its icon mutes the voice-call
        // stream.
        await(() -> screen.volumeDialog != null && screen.volumeDialog.isShowing());
        screen.volumeDialog.findViewById(R.id.icon).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
