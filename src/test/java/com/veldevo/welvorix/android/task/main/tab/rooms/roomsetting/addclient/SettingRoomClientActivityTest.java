/*
 * Checks that a host can promote friends to hosts from the client picker screen, even when a
 * search hides an earlier choice. Two registered users are saved as local friends and a room is
 * created. The screen then gets a SettingRoomLogic holding that room, together with a client type,
 * through the intent. The test ticks the first friend, narrows the list by search to the other and
 * ticks them too. It confirms, and then reads both users' positions in the room from the server.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.addclient;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import app.db.SqliteWrapper;
import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J43: the host picks a friend from the list and makes them a host of the room. */
@RunWith(RobolectricTestRunner.class)
public class SettingRoomClientActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    @Test
    public void checkedFriendsBecomeHostsThoughTheSearchHidesOne() throws Exception {
        long friend = RoomTestSupport.register("rooms43b");
        long other = RoomTestSupport.register("rooms43c");
        RoomTestSupport.login("rooms43");
        // Both users go into the local friend table, which is where the picker's two rows come
        // from.
        SqliteWrapper.getInstance().addFriendData(RuntimeEnvironment.getApplication(), new UserData(friend, "rooms43b", "", "", 0));
        SqliteWrapper.getInstance().addFriendData(RuntimeEnvironment.getApplication(), new UserData(other, "rooms43c", "", "", 0));
        RoomData room = RoomTestSupport.createRoom("Hosts", new JSONObject().put("openness", 1));

        // as the member list hands its settings logic over to add a host
        SettingRoomLogic logic = new SettingRoomLogic();
        // The logic only needs its current room set; the screen reads it from LogicManager by the
        // registered value.
        logic.currentRoom = room;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingRoomClientActivity.class)
                .putExtra("clientType", 1).putExtra("setting_room_logic", LogicManager.instance.registerLogic(logic));
        SettingRoomClientActivity screen = Robolectric.buildActivity(SettingRoomClientActivity.class, intent).setup().get();

        // The list fills in after setup, so the test waits for both friends rather than reading
        // the adapter at once.
        await(() -> screen.clientAdapter.getCount() == 2);
        assertEquals(friend, screen.clientAdapter.getItem(0).getId());
        ListView list = screen.findViewById(R.id.clientList);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The tap stores the friend's id as the first selected id.
        assertEquals(friend, (long) screen.selectedUserIds.get(0));

        // a search that shows only the other friend, who is ticked too
        ((SearchView) screen.toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("43c", false);
        // The search text matches only rooms43c, so the adapter drops to one row and row 0 is now
        // the other friend.
        await(() -> screen.clientAdapter.getCount() == 1);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);

        // Pressing decide sends both ticked users, including the friend the search is hiding.
        screen.findViewById(R.id.decisionButton).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Each user's position in the room is read from the server as that user, and both are now
        // HOST.
        assertEquals(SettingRoomLogic.CLIENT_TYPE.HOST.getIndex(), RoomTestSupport.serverRoom(room.getId(), friend).getInt("position"));
        assertEquals(SettingRoomLogic.CLIENT_TYPE.HOST.getIndex(), RoomTestSupport.serverRoom(room.getId(), other).getInt("position"));
    }
}
