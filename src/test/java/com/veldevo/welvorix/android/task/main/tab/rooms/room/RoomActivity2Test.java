package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;

import app.db.SqliteWrapper;
import app.net.TestServer;
import app.notify.ImageLoaderHolder;
import app.room.handlers.RoomMenuPopupCallback;
import app.room.menu.RoomPopupMenu;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.ServerListManager;
import app.welvorix.callback.WelvorixLogic;

import appserver.ServerData;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.GCMPacketData;
import com.veldevo.welvorix.android.gcm.PushTestSupport;
import com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import core.net.LinkcastLogic;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J63, J64, J66-J68, J71-J74: the room screen's own jobs, with the room open as the rooms tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class RoomActivity2Test {

    private long me;
    private RoomData room;
    private org.robolectric.android.controller.ActivityController<RoomActivity> screen;
    /** A member's engine (J66, J74): a plain socket at the engine server. */
    private DatagramSocket member;
    /** Datagram kinds of the engine stand-in (byte 4 of its header). */
    private static final int IMAGE = 34, FILE_DATA = 68, IMAGE_DATA = 69, FILE_CHECK = 104, FILE_REQUEST = 106, IMAGE_CHECK = 109,
            IMAGE_REQUEST = 110;

    /** The room of this test calls no screen in the next one. */
    @org.junit.After
    public void closeRoom() {
        if (screen != null) {
            screen.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            screen.destroy();
            screen.get().roomLogic.roomWindow = null;
        }
        if (member != null) {
            WelvorixLogic.getInstance().clearSession();
            ServerListManager.getInstance().allServers.clear();
            ServerListManager.getInstance().availableServers.clear();
            member.close();
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    /** Logs in as loginId and makes a hosted group room that the local store holds. */
    private void prepare(String loginId) throws Exception {
        me = RoomTestSupport.login(loginId);
        room = RoomTestSupport.createRoom("Room " + loginId, new JSONObject().put("openness", 1));
        SqliteWrapper.getInstance().addRoomData(app(), DetailRoomData.fromJSON(RoomTestSupport.serverRoom(room.getId(), me)));
    }

    /** Stores a post of the room as received earlier. */
    private void stored(int postId, long postBy, String text) {
        stored(postId, 0, postBy, text);
    }

    private void stored(int postId, int postType, long postBy, String content) {
        SqliteWrapper.getInstance().addChatData(app(), ChatLogData.create(room.getId(), postId, postType, postBy, "u" + postBy, System.currentTimeMillis(), content));
    }

    /** Opens the prepared room as the rooms tab does. */
    private RoomActivity start() {
        MainTabLogic main = RoomTestSupport.mainTabLogic(room);
        main.selectedRoom = room;
        Intent intent = new Intent(app(), RoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(main));
        screen = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private RoomActivity open(String loginId) throws Exception {
        prepare(loginId);
        return start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Picks an item of the room menu as the popup hands it on. */
    private static void menu(RoomActivity screen, int itemId) {
        RoomPopupMenu menu = new RoomPopupMenu(screen, screen.closeButton, Gravity.END | Gravity.BOTTOM);
        new SupportMenuInflater(screen).inflate(R.menu.menu_room, menu.menu);
        menu.listener = new RoomMenuPopupCallback(screen);
        menu.menu.performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText(RoomActivity screen, int viewId) {
        return ((TextView) screen.currentDialog.findViewById(viewId)).getText().toString();
    }

    /** J71: favorite, post notifications, mask and auto-delete timer toggle from the room menu. */
    @Test
    public void roomMenuTogglesAreStored() throws Exception {
        RoomActivity screen = open("room71");
        SqliteWrapper db = SqliteWrapper.getInstance();
        long id = room.getId();

        menu(screen, R.id.action_room_favorite);
        await(() -> db.isRoomFavorite(app(), id));
        boolean notify = db.isRoomNotifyEnabled(app(), id);
        menu(screen, R.id.action_room_post_notify);
        await(() -> db.isRoomNotifyEnabled(app(), id) != notify);
        menu(screen, R.id.action_room_mask);
        assertTrue(screen.isRoomMasked(id));
        db.setDeleteTimer(app(), id, 60000L);
        menu(screen, R.id.action_room_delete_timer);
        assertEquals(0L, screen.getDeleteTimer(id));
    }

    /** J72: the host steps down after confirming and is a guest on the server. */
    @Test
    public void hostStepsDown() throws Exception {
        RoomActivity screen = open("room72");
        menu(screen, R.id.action_room_demotion);
        assertEquals(screen.getString(R.string.room_menu_confirm_dialog_message_demotion), dialogText(screen, R.id.message));
        RoomTestSupport.confirm(screen.currentDialog);

        await(() -> RoomTestSupport.serverRoom(room.getId(), me).getInt("position") != 1);
        assertEquals(0, RoomTestSupport.serverRoom(room.getId(), me).getInt("position"));
    }

    /** J73: a room-exit push for the open room asks to delete it; confirming deletes it on the server. */
    @Test
    public void deletesTheOpenRoom() throws Exception {
        RoomActivity screen = open("room73");
        ImageLoaderHolder.loader.post(new GCMPacketData(23, room.getId(), 0, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.room_info_delete), dialogText(screen, R.id.message));
        RoomTestSupport.confirm(screen.currentDialog);

        await(() -> RoomTestSupport.serverRoom(room.getId(), me) == null);
    }

    /** Whether the screen's chat list shows a post with this text. */
    private static boolean shows(RoomActivity screen, String text) {
        for (int i = 0; i < screen.chatAdapter.getItemCount(); i++) {
            if (text.equals(screen.chatAdapter.getChatLog(i).getPostContent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * J74: a post another member's engine sends through the engine server, and a pushed post, reach the open room's
     * list; an image post's data is asked for from that member and arrives in parts.
     */
    @Test
    public void incomingPostsAppearWhileTheRoomIsOpen() throws Exception {
        member = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new PlatformWrapper();
        TestServer.useEngineServer();
        WelvorixLogic.getInstance().connect("127.0.0.1", "374");
        prepare("room74");
        long other = RoomTestSupport.register("room74b");
        long network = Long.parseLong(room.getIdText());
        TestServer.sendToEngineServer(member, TestServer.QUERY, other, network, "members");
        RoomActivity screen = start();
        // the app's engine has entered the room's network when its datagrams reach the member
        member.setSoTimeout(10000);
        member.receive(new DatagramPacket(new byte[65536], 65536));

        ChatLogData post = ChatLogData.create(room.getId(), 1, 0, other, "room74b", System.currentTimeMillis(), "over the link");
        TestServer.sendToEngineServer(member, TestServer.TEXT, other, network, post.toJSON().toString());
        await(() -> shows(screen, "over the link"));

        PushTestSupport.receive(PushTestSupport.chatPost(room.getId(), 2, other, "room74b", "pushed", room.getName()));
        await(() -> shows(screen, "pushed"));

        ChatLogData image = ChatLogData.create(room.getId(), 3, 4, other, "room74b", System.currentTimeMillis(), "");
        TestServer.sendToEngineServer(member, IMAGE, other, network, image.toJSON().toString());
        TestServer.receiveFromEngineServer(member, IMAGE_CHECK);
        TestServer.sendToEngineServer(member, IMAGE_CHECK, 1, other, network, me, ByteBuffer.allocate(16).putLong(other).putInt(3).putInt(1).array());
        TestServer.receiveFromEngineServer(member, IMAGE_REQUEST);
        byte[] jpeg = "a small jpeg".getBytes("UTF-8");
        TestServer.sendToEngineServer(member, IMAGE_DATA, 0, other, network, 0L, ByteBuffer.allocate(48 + jpeg.length).putInt(3).putInt(0)
                .putLong(jpeg.length).putLong(0L).putLong(room.getId()).putLong(0L).putInt(jpeg.length).put(jpeg).array());
        await(() -> Arrays.equals(jpeg, LinkcastLogic.readFile(LinkcastLogic.getInstance().getPostedDataPath(room.getId(), 3, (byte) 8))));
    }

    /** Long presses the first post of the list and picks the context menu's item at index. */
    private static void pick(RoomActivity screen, int index) {
        screen.chatList.getLayoutManager().findViewByPosition(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J64: long pressing an own post copies it, forwards it and deletes it. */
    @Test
    public void longPressedPostIsCopiedForwardedAndDeleted() throws Exception {
        prepare("room64");
        stored(1, me, "mine");
        RoomActivity screen = start();
        assertTrue(shows(screen, "mine"));

        pick(screen, 0);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        pick(screen, 2);
        await(() -> screen.getString(R.string.room_delete_packet_complete).equals(ShadowToast.getTextOfLatestToast()));
        pick(screen, 1);
        assertEquals(ShareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("mine", ((BaseApplication) screen.getApplication()).chatLog.getPostContent());
    }

    /** J68: tapping a sender's icon shows the profile; a stranger gets a friend request, a friend a 1:1 room. */
    @Test
    public void tappedSenderShowsTheProfileDialog() throws Exception {
        prepare("room68");
        long stranger = RoomTestSupport.register("room68b");
        long friend = RoomTestSupport.register("room68c");
        SqliteWrapper.getInstance().addFriendData(app(), new UserData(friend, "room68c", "", "", 0));
        stored(1, stranger, "from a stranger");
        stored(2, friend, "from a friend");
        RoomActivity screen = start();

        tapIcon(screen, "from a stranger");
        await(() -> FriendsTestSupport.userDialog() != null);
        FriendsTestSupport.userDialog().findViewById(R.id.requestButton).performClick();
        await(() -> FriendsTestSupport.server().data.users.get(stranger).requestsFrom.contains(me));

        tapIcon(screen, "from a friend");
        await(() -> FriendsTestSupport.userDialog() != null);
        FriendsTestSupport.userDialog().findViewById(R.id.chatButton).performClick();
        await(() -> FriendsTestSupport.server().data.privateRoom(me, friend) != null);
    }

    private static void tapIcon(RoomActivity screen, String text) {
        for (int i = 0; i < screen.chatAdapter.getItemCount(); i++) {
            if (text.equals(screen.chatAdapter.getChatLog(i).getPostContent())) {
                screen.chatList.getLayoutManager().findViewByPosition(i).findViewById(R.id.icon).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no post " + text);
    }

    /** J63: the host picks and trims an image; it becomes the room's icon and curtain on the server. */
    @Test
    public void pickedImageBecomesIconAndCurtain() throws Exception {
        RoomActivity screen = open("room63");
        screen.curtainButton.performClick();
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(4, chooser.requestCode);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent trim = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        ((BaseApplication) screen.getApplication()).pendingBitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(trim, Activity.RESULT_OK, new Intent());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ServerData.Room onServer = FriendsTestSupport.server().data.rooms.get(room.getId());
        await(() -> !onServer.iconPath.isEmpty() && !onServer.curtainPath.isEmpty());
    }

    /** J67: a posted link gets the page's preview, and tapping the preview opens the page. */
    @Test
    public void postedLinkIsPreviewedAndOpened() throws Exception {
        FriendsTestSupport.server().data.pages.put("article67", "<html><head><title>Article 67</title></head><body></body></html>");
        String url = FriendsTestSupport.server().url() + "/page/article67";
        prepare("room67");
        stored(1, RoomTestSupport.register("room67b"), "read " + url);
        RoomActivity screen = start();

        View article = screen.chatList.getLayoutManager().findViewByPosition(0).findViewById(R.id.article);
        await(() -> article.getVisibility() == View.VISIBLE);
        assertEquals("Article 67", ((TextView) article.findViewById(R.id.article_title)).getText().toString());
        article.performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(url, page.getDataString());
    }

    /** J66: a tapped received file is requested from the peers once at a time, and saved to the downloads when it came. */
    @Test
    public void receivedFileIsRequestedAfterConfirming() throws Exception {
        member = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new PlatformWrapper();
        TestServer.useEngineServer();
        prepare("room66");
        WelvorixLogic.getInstance().connect("127.0.0.1", String.valueOf(me));
        long holder = RoomTestSupport.register("room66b");
        long net = Long.parseLong(room.getIdText());
        TestServer.sendToEngineServer(member, TestServer.QUERY, holder, net, "members");
        stored(1, 29, holder, "{\"name\":\"notes.txt\",\"size\":\"20012\"}");
        RoomActivity screen = start();

        View file = screen.chatList.getLayoutManager().findViewByPosition(0).findViewById(R.id.file);
        file.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.room_file_check_down_load), dialogText(screen, R.id.message));
        RoomTestSupport.confirm(screen.currentDialog);
        assertEquals(screen.getString(R.string.room_file_file_start_download), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.roomLogic.hasFileRequest(room.getId(), 1));

        file.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.room_file_file_downloading), ShadowToast.getTextOfLatestToast());

        // the holder's engine answers the check, is asked for the file and sends its two parts to the room's network
        ByteArrayOutputStream downloads = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), downloads);
        TestServer.receiveFromEngineServer(member, FILE_CHECK);
        TestServer.sendToEngineServer(member, FILE_CHECK, 1, holder, net, me, ByteBuffer.allocate(16).putLong(holder).putInt(1).putInt(1).array());
        TestServer.receiveFromEngineServer(member, FILE_REQUEST);
        String content = ".".repeat(20000) + "twelve bytes";
        for (int index = 0; index < 2; index++) {
            byte[] part = content.substring(index * 20000, Math.min(content.length(), index * 20000 + 20000)).getBytes("UTF-8");
            TestServer.sendToEngineServer(member, FILE_DATA, 0, holder, net, 0L, ByteBuffer.allocate(48 + part.length).putInt(1).putInt(index)
                    .putLong(0L).putLong(content.length()).putLong(room.getId()).putLong(0L).putInt(part.length).put(part).array());
        }
        await(() -> SqliteWrapper.getInstance().getDownloadedFilePath(app(), room.getId(), 1) != null);
        assertEquals(content, downloads.toString("UTF-8"));
        assertTrue(screen.roomLogic.canRequestFile());
    }
}
