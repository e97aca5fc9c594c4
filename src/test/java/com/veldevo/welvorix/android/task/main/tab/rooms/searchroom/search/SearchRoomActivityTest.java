package com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;
import com.veldevo.welvorix.core.RoomData;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J47 keyword search and J48 search by room ID of public rooms, from the search form. */
@RunWith(RobolectricTestRunner.class)
public class SearchRoomActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    private static SearchRoomActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchRoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(RoomTestSupport.mainTabLogic()));
        SearchRoomActivity screen = Robolectric.buildActivity(SearchRoomActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the first visit explains the search
        screen.explanationDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void search(SearchRoomActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_search);
    }

    private static boolean found(SearchRoomActivity screen, long roomId) {
        for (RoomData room : screen.searchLogic.arrivedRooms) {
            if (room.getId() == roomId) return true;
        }
        return false;
    }

    @Test
    public void aKeywordFindsPublicRoomsOnly() throws Exception {
        RoomTestSupport.login("rooms47h");
        RoomData open = RoomTestSupport.createRoom("Kiwi corner", new JSONObject().put("openness", 0));
        RoomData closed = RoomTestSupport.createRoom("Kiwi club", new JSONObject().put("openness", 1));
        RoomTestSupport.login("rooms47");

        SearchRoomActivity screen = start();
        ((EditText) screen.findViewById(R.id.searchKeyword)).setText("kiwi");
        search(screen);

        Intent results = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchPublicRoomActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(screen.searchLogic, LogicManager.instance.getLogic(results.getIntExtra("search_public_room_logic", -1)));
        await(() -> found(screen, open.getId()));
        assertEquals(1, screen.searchLogic.arrivedRooms.size());
    }

    @Test
    public void aRoomIsFoundByItsIdAndABadIdIsRefused() throws Exception {
        RoomTestSupport.login("rooms48h");
        RoomData room = RoomTestSupport.createRoom("By id", new JSONObject().put("openness", 0));
        RoomTestSupport.login("rooms48");

        SearchRoomActivity screen = start();
        screen.findViewById(R.id.roomRightButton).performClick();
        EditText id = screen.findViewById(R.id.searchId);

        id.setText(room.getRoomCode().substring(1));
        search(screen);
        assertEquals(screen.getString(R.string.public_room_search_room_id_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        id.setText(room.getRoomCode());
        search(screen);
        assertEquals(SearchPublicRoomActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        await(() -> found(screen, room.getId()));
    }
}
