/*
 * Checks joining a room, found by its ID, that asks for a greeting. A host creates the room with a
 * greeting and hint, then another user logs in and becomes the one who joins. The search logic is
 * filled in as the search form would fill it and handed to the results screen with the main tab
 * logic. The search runs and the single result is tapped twice: the first time with part of the
 * greeting, which leaves the user's server position unchanged, and the second with the full
 * greeting, which opens the room screen and makes the user a guest.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.searchroom;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J49: a found room is chosen from the results and joined with its greeting. */
@RunWith(RobolectricTestRunner.class)
public class SearchPublicRoomActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    @Test
    public void aFoundRoomIsJoinedWithItsGreeting() throws Exception {
        // The room is created by another account, so the user who joins below is not already its
        // host.
        RoomTestSupport.login("rooms49h");
        RoomData room = RoomTestSupport.createRoom("Greeted", new JSONObject().put("openness", 0)
                .put("polite", true).put("greeting", "open sesame").put("hint", "two words"));
        // This last login decides who the search and the join run as.
        long me = RoomTestSupport.login("rooms49");

        // as the search form hands both logics over after an ID search
        MainTabLogic main = RoomTestSupport.mainTabLogic();
        SearchPublicRoomLogic search = new SearchPublicRoomLogic();
        // The popup listener is the main tab's list state, so the joined room becomes the main
        // tab's selected room.
        search.popupListener = main.listState;
        search.roomIdQuery = room.getRoomCode();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchPublicRoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(main))
                .putExtra("search_public_room_logic", LogicManager.instance.registerLogic(search));
        SearchPublicRoomActivity screen = Robolectric.buildActivity(SearchPublicRoomActivity.class, intent).setup().get();
        // The search is started only after setup, so the screen is already listening when its
        // results arrive.
        search.searchRoomById(null);

        await(() -> screen.adapter.getCount() == 1);
        ListView list = screen.findViewById(R.id.castListView);
        // Rows are laid out first, so getChildAt(0) returns the result's row to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Idling the main looper lets the greeting dialog open before its fields are used.
        shadowOf(Looper.getMainLooper()).idle();

        // a wrong greeting is turned down, the right one lets the user in
        ((EditText) screen.dialog.findViewById(R.id.roomGreet)).setText("open");
        // The partial greeting is sent and the looper drained; the second press, after the idle,
        // acts on the dialog that is then shown.
        screen.dialog.findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.dialog.findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 99 is still recorded on the server for this user, so the partial greeting did
        // not make them a member.
        assertEquals(99, RoomTestSupport.serverRoom(room.getId(), me).getInt("position"));

        // A second tap on the same row opens a new greeting dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.dialog.findViewById(R.id.roomGreet)).setText("open sesame");
        screen.dialog.findViewById(R.id.positiveButton).performClick();

        // The join is asynchronous, so the test waits until a screen has been started.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(RoomActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The main tab logic now holds the joined room as its selected room.
        assertEquals(room.getId(), main.selectedRoom.getId());
        assertEquals(SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex(), RoomTestSupport.serverRoom(room.getId(), me).getInt("position"));
    }
}
