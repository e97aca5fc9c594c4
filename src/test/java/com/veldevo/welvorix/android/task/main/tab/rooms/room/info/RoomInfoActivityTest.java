package com.veldevo.welvorix.android.task.main.tab.rooms.room.info;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J70: the room info screen shows the room's name and ID and its hosts and guests. */
@RunWith(RobolectricTestRunner.class)
public class RoomInfoActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    @Test
    public void showsTheRoomAndItsMemberGroups() throws Exception {
        long guest = RoomTestSupport.register("info70b");
        long me = RoomTestSupport.login("info70");
        RoomData room = RoomTestSupport.createRoom("Info", new JSONObject().put("openness", 1));
        JSONObject members = new JSONObject().put("room_id", room.getId()).put("user_id", me).put("entrance", 0)
                .put("host_id", "" + me).put("guest_id", "" + guest).put("beast_id", "");
        VersionCheckListenerManager.addCommonParams(members);
        TestServer.post(ApiEndpoints.SET_ROOM_MEMBERS, members);

        // as the room screen's controller opens it from the room menu
        RoomLogic roomLogic = new RoomLogic(false);
        roomLogic.setRoomData(room);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomInfoActivity.class)
                .putExtra("room_logic", LogicManager.instance.registerLogic(roomLogic));
        RoomInfoActivity screen = Robolectric.buildActivity(RoomInfoActivity.class, intent).setup().get();

        assertEquals("Info", ((TextView) screen.findViewById(R.id.room_name)).getText().toString());
        assertEquals(roomLogic.getRoomCode(), ((TextView) screen.findViewById(R.id.roomId)).getText().toString());
        await(() -> screen.adapter.getChildrenCount(1) == 1);
        assertEquals(1, screen.adapter.getChildrenCount(0));
        assertEquals(me, ((UserData) screen.adapter.getChild(0, 0)).getId());
        assertEquals(guest, ((UserData) screen.adapter.getChild(1, 0)).getId());
    }
}
