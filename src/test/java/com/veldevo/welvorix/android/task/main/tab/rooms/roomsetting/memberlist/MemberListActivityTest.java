/*
 * Checks that the member list screen shows the room's members by role and that its add row asks
 * for a new member. The test registers a second user, logs in as the first, creates a room and
 * posts the member assignment straight to the test server. It then opens the screen with both room
 * logics passed as registered handles, waits for the adapter to load from the server, and reads
 * the host and guest groups. Last, it taps the host group's add row and inspects the picker
 * request it starts.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.memberlist;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;

import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.addclient.SettingRoomClientActivity;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J44: the member list shows the room's hosts and guests, and its add row opens the host picker. */
@RunWith(RobolectricTestRunner.class)
public class MemberListActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before the tests of this class, so the test server they all post to is in
        // place first.
        TestServer.get();
    }

    @Test
    public void showsHostsAndGuestsAndOpensTheHostPicker() throws Exception {
        // The guest is only registered and the owner logs in last, so the screen below runs as the
        // owner.
        long guest = RoomTestSupport.register("rooms44b");
        long me = RoomTestSupport.login("rooms44");
        RoomData room = RoomTestSupport.createRoom("Members", new JSONObject().put("openness", 1));
        // Each id list holds one id, sent as text, so the room ends with the owner as its only
        // host and the guest as its only guest.
        JSONObject members = new JSONObject().put("room_id", room.getId()).put("user_id", me).put("entrance", 0)
                .put("host_id", "" + me).put("guest_id", "" + guest).put("beast_id", "");
        VersionCheckListenerManager.addCommonParams(members);
        // The member set is posted directly, so the screen finds it on the server instead of
        // building it through its own UI.
        TestServer.post(ApiEndpoints.SET_ROOM_MEMBERS, members);

        // Both logics carry the same room, so the screen and its settings logic agree on which
        // room is listed.
        RoomLogic roomLogic = new RoomLogic(false);
        roomLogic.setRoomData(room);
        SettingRoomLogic settingLogic = new SettingRoomLogic();
        settingLogic.currentRoom = room;
        // The intent carries only the handles that registerLogic returns, under the keys the
        // screen reads them back with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberListActivity.class)
                .putExtra("room_logic", LogicManager.instance.registerLogic(roomLogic))
                .putExtra("setting_room_logic", LogicManager.instance.registerLogic(settingLogic));
        MemberListActivity screen = Robolectric.buildActivity(MemberListActivity.class, intent).setup().get();

        // each of the host and guest groups starts with its add row
        await(() -> screen.memberListAdapter.getChildrenCount(1) == 2);
        // Two children in the host group: the add row at index 0 and the owner at index 1.
        assertEquals(2, screen.memberListAdapter.getChildrenCount(0));
        // Child index 1 is the first real member, because index 0 of each group is the add row.
        assertEquals(me, ((UserData) screen.memberListAdapter.getChild(0, 1)).getId());
        assertEquals(guest, ((UserData) screen.memberListAdapter.getChild(1, 1)).getId());

        ExpandableListView list = screen.findViewById(R.id.member_list);
        // populateItems lays out the rows, so getChildAt returns a view to click on.
        shadowOf(list).populateItems();
        // Flat position 1 is the host group's add row: the group header takes position 0.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SettingRoomClientActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker must be asked for clientType 1 with request code 1, so the member list can
        // tell the answer apart when it comes back.
        assertEquals(1, picker.intent.getIntExtra("clientType", -1));
        assertEquals(1, picker.requestCode);
    }
}
