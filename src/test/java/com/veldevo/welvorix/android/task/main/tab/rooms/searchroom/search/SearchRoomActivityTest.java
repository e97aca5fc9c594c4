/*
 * Runs public room searches from the search form and checks what reaches the results screen. One
 * test goes through the main tab: keyword searches in a row, then an ID search, then three quick
 * visits to the found room over a slowed network. Another joins a nearby search that runs over the
 * engine: a local datagram socket acts as the host's engine, and the test plays the engine
 * server's replies. The third checks that a malformed room ID is refused with a toast. The host
 * socket and the results controller are shared fields; teardown releases them and clears the
 * process-wide lists and engine session, so later tests start clean.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.net.TestServer;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.ServerListManager;
import app.welvorix.callback.WelvorixLogic;

import com.veldevo.welvorix.android.PlatformWrapper;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainScreenTestSupport;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J47 keyword search (on the server, or nearby over the engine) and J48 search by room ID of public rooms, from the search form. */
@RunWith(RobolectricTestRunner.class)
public class SearchRoomActivityTest {

    /** Kind of the engine stand-in's room check datagram (byte 4 of its header). */
    private static final int ROOM_CHECK = 111;
    /** A host's engine (J47 nearby): a plain socket at the engine server. */
    private DatagramSocket host;
    /**
     * The results screen opened in the nearby test; teardown destroys it.
     */
    private ActivityController<SearchPublicRoomActivity> results;
    /**
     * Starts and tracks the main tab screens, and closes them after each test.
     */
    private final MainScreenTestSupport screens = new MainScreenTestSupport();

    @After
    public void closeEngine() {
        // Closes the main screens for every test.
        screens.close();
        // host is set only by the nearby test, so the engine cleanup runs only after it; results
        // is built in that same test.
        if (host != null) {
            results.pause().stop().destroy();
            SearchPublicRoomActivity.castList.clear();   // the results list is the process's: the next test's screen starts empty
            // The engine session and the server lists live in singletons, so they are cleared
            // here; otherwise the next test would find the engine already linked.
            WelvorixLogic.getInstance().clearSession();
            ServerListManager.getInstance().allServers.clear();
            ServerListManager.getInstance().availableServers.clear();
            host.close();
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    /**
     * Opens the search form directly, not through the main tab, with a fresh main tab logic.
     */
    private static SearchRoomActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchRoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(RoomTestSupport.mainTabLogic()));
        SearchRoomActivity screen = Robolectric.buildActivity(SearchRoomActivity.class, intent).setup().get();
        // Draining the looper shows the first-visit explanation dialog, which is then closed so
        // the form can be used.
        shadowOf(Looper.getMainLooper()).idle();
        // the first visit explains the search
        screen.explanationDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void search(SearchRoomActivity screen) {
        // The search runs from the menu's search action, just as a tap on it would start it.
        shadowOf(screen).clickMenuItem(R.id.action_search);
    }

    private static boolean found(SearchRoomActivity screen, long roomId) {
        // A linear scan of the rooms the search logic has received so far, matched by id.
        for (RoomData room : screen.searchLogic.arrivedRooms) {
            if (room.getId() == roomId) return true;
        }
        return false;
    }

    @Test
    public void keywordSearchesInARowAndAnIdSearchListTheirPublicRoomsAndATapJoinsTheRow() throws Exception {
        RoomTestSupport.login("rooms47h");
        // Of the three Quince rooms, only the two with openness 0 should be found; Quince club,
        // with openness 1, must be left out.
        RoomData lovers = RoomTestSupport.createRoom("Quince lovers", new JSONObject().put("openness", 0));
        RoomTestSupport.createRoom("Quince corner", new JSONObject().put("openness", 0));
        RoomTestSupport.createRoom("Quince club", new JSONObject().put("openness", 1));
        RoomTestSupport.createRoom("Teal tea", new JSONObject().put("openness", 0));
        long me = RoomTestSupport.register("rooms47");
        // The main tab is started as the newly registered user, so none of the rooms belong to
        // them.
        MainTabActivity main = screens.start("rooms47", me);
        shadowOf(main).clickMenuItem(R.id.action_public_search);
        SearchRoomActivity form = screens.next(main, SearchRoomActivity.class);
        form.explanationDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // each search's rooms reach the results screen opened for it
        for (String keyword : new String[] { "quince", "teal", "quince" }) {
            ((EditText) form.findViewById(R.id.searchKeyword)).setText(keyword);
            search(form);
            SearchPublicRoomActivity results = screens.next(form, SearchPublicRoomActivity.class);
            List<String> expected = keyword.equals("teal") ? Arrays.asList("Teal tea") : Arrays.asList("Quince corner", "Quince lovers");
            await(() -> rows(results).equals(expected));
            // Up navigation leaves the results screen, and finishTop drops it, so the next search
            // opens a new one.
            shadowOf(results).clickMenuItem(android.R.id.home);
            screens.finishTop();
        }
        // This button switches the form to search by room ID.
        form.findViewById(R.id.roomRightButton).performClick();
        ((EditText) form.findViewById(R.id.searchId)).setText(lovers.getRoomCode());
        search(form);
        SearchPublicRoomActivity results = screens.next(form, SearchPublicRoomActivity.class);
        await(() -> rows(results).equals(Arrays.asList("Quince lovers")));

        ListView list = results.findViewById(R.id.castListView);
        // on a slow network the joined room's screen, left at once three times: its opening update, which comes
        // later, finds no closed screen
        ProxySelector online = ProxySelector.getDefault();
        // Every connection that asks the default ProxySelector first waits 0.3 s, so the room's
        // opening update arrives after the screen has been left.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                LockSupport.parkNanos(300_000_000L);
                return Arrays.asList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        for (int visit = 0; visit < 3; visit++) {
            list.performItemClick(list.getChildAt(0), 0, 0);
            await(() -> shadowOf(results).peekNextStartedActivity() != null);
            // Back is pressed at once, before the slowed opening update can arrive.
            screens.next(results, RoomActivity.class).onBackPressed();
            // Leaving early still keeps the tapped room as the main tab's selected room.
            assertEquals(lovers.getId(), main.logic.selectedRoom.getId());
            screens.finishTop();
            // About 2.5 s (100 × 25 ms) of draining the looper, so the late update runs during the
            // test, against the closed screen.
            for (int wait = 0; wait < 100; wait++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        ProxySelector.setDefault(online);
        // After the three visits the user is a guest of the room on the server.
        assertEquals(SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex(), RoomTestSupport.serverRoom(lovers.getId(), me).getInt("position"));
    }

    /** The room names the results screen's rows show, in name order. */
    private static List<String> rows(SearchPublicRoomActivity results) {
        ListView list = results.findViewById(R.id.castListView);
        // Only laid-out rows count, so rows must be populated before they are read; sorting makes
        // the check independent of server order.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void aNearbySearchFindsAP2pRoomWhoseHostIsInIt() throws Exception {
        long hostId = RoomTestSupport.login("rooms47n");
        // Openness 3 with the user's locale, so the room shows up under the engine network that
        // the search enters for that locale.
        RoomData room = RoomTestSupport.createRoom("Kiwi nook", new JSONObject().put("openness", 3).put("room_tag", "fruit")
                .put("locale", MainUserData.getInstance().locale.getCode()));
        // The room's id text is used as the engine network number in the datagrams below.
        long network = Long.parseLong(room.getIdText());
        // Port 0 lets the system choose a free port on the loopback address.
        host = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        TestServer.sendToEngineServer(host, TestServer.QUERY, hostId, network, "members");   // the host's engine is in the room
        long me = RoomTestSupport.login("rooms47m");
        new PlatformWrapper();
        TestServer.useEngineServer();

        // the screen links the engine itself once its version check is answered (at the device's address)
        SearchRoomActivity screen = start();
        // The search must wait until the engine is linked; a p2p search started earlier would not
        // go through the engine.
        await(() -> WelvorixLogic.getInstance().isReady);
        ((CheckBox) screen.findViewById(R.id.p2pCheck)).setChecked(true);
        ((EditText) screen.findViewById(R.id.searchKeyword)).setText("kiwi");
        search(screen);
        // The controller is kept in the field, so teardown can destroy this screen.
        results = Robolectric.buildActivity(SearchPublicRoomActivity.class, shadowOf(screen).getNextStartedActivity()).setup();

        // the engine server names the room's network under the user's locale; the app's engine enters it, the host's
        // engine answers there, and then the room check
        TestServer.receiveFromEngineServer(host, TestServer.QUERY);
        // This answer names the host, the network and this user, so the app's engine learns that
        // the host is in the room.
        TestServer.sendToEngineServer(host, TestServer.QUERY, 1, hostId, network, me, new byte[0]);
        TestServer.receiveFromEngineServer(host, ROOM_CHECK);
        // The room check answer carries the room id as 8 bytes, in ByteBuffer's default big-endian
        // order.
        TestServer.sendToEngineServer(host, ROOM_CHECK, 1, hostId, network, me, ByteBuffer.allocate(8).putLong(room.getId()).array());
        // The room must be in both the results adapter and the search logic's received rooms.
        await(() -> results.get().adapter.getCount() == 1 && found(screen, room.getId()));
    }

    @Test
    public void aRoomIsFoundByItsIdAndABadIdIsRefused() throws Exception {
        RoomTestSupport.login("rooms48h");
        RoomData room = RoomTestSupport.createRoom("By id", new JSONObject().put("openness", 0));
        RoomTestSupport.login("rooms48");

        SearchRoomActivity screen = start();
        screen.findViewById(R.id.roomRightButton).performClick();
        EditText id = screen.findViewById(R.id.searchId);

        // Dropping the code's first character gives an ID the form refuses on the device: a toast
        // and no results screen.
        id.setText(room.getRoomCode().substring(1));
        search(screen);
        assertEquals(screen.getString(R.string.public_room_search_room_id_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        id.setText(room.getRoomCode());
        search(screen);
        // The full code passes the check and opens the results screen; the room itself arrives
        // later, hence the wait.
        assertEquals(SearchPublicRoomActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        await(() -> found(screen, room.getId()));
    }
}
