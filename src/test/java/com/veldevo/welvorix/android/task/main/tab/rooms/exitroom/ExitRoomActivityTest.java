/*
 * Runs the leave-a-room flow on the exit screen under Robolectric. A host makes a room with
 * openness 0 on the test server, and a second user joins it as a guest through ROOM_SAVE. The exit
 * screen is then opened with that room's main tab logic. After the first-visit dialog is
 * dismissed, the test checks the first room in the list, presses the decision button, waits for
 * the completion dialog and reads the member's position back from the server.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.exitroom;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J45: a member checks a room in the list and leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ExitRoomActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // Called once for the whole class, before any test logs in.
        TestServer.get();
    }

    @Test
    public void aMemberLeavesTheCheckedRoom() throws Exception {
        // The host logs in first, so createRoom makes the room under that user; the member logs in
        // only after it exists.
        RoomTestSupport.login("rooms45h");
        RoomData room = RoomTestSupport.createRoom("Leave", new JSONObject().put("openness", 0));
        long me = RoomTestSupport.login("rooms45");
        JSONObject join = new JSONObject().put("room_id", room.getId()).put("user_id", me);
        // Adds the common request parameters to the join body before it is posted directly to the
        // server.
        VersionCheckListenerManager.addCommonParams(join);
        TestServer.post(ApiEndpoints.ROOM_SAVE, join);
        assertEquals(SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex(), RoomTestSupport.serverRoom(room.getId(), me).getInt("position"));

        // The room's main tab logic is registered, and the value registerLogic returns is passed
        // on as the main_tab_logic extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExitRoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(RoomTestSupport.mainTabLogic(room)));
        ExitRoomActivity screen = Robolectric.buildActivity(ExitRoomActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the first visit explains the screen
        screen.dialog2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = screen.findViewById(R.id.exitRoomList);
        // Robolectric builds the list's child views only when asked, so getChildAt(0) below has a
        // row to click only after this call.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        screen.findViewById(R.id.decisionButton).performClick();

        // dialog2 is reused: it now holds the completion dialog, so the test polls until it is set
        // and showing.
        await(() -> screen.dialog2 != null && screen.dialog2.isShowing());
        assertEquals(screen.getString(R.string.room_exit_completed_title), ((TextView) screen.dialog2.findViewById(R.id.title)).getText().toString());
        // The member's position on the server must have moved from the guest index asserted above
        // to 99.
        assertEquals(99, RoomTestSupport.serverRoom(room.getId(), me).getInt("position"));
    }
}
