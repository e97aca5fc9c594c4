/*
 * Checks that the room delete screen lists only rooms the user hosts and deletes the one checked.
 * Two rooms are made on the server, and the main tab logic handed to the screen marks one as
 * hosted and the other as joined as a guest. After the opening dialog is accepted, the list must
 * hold only the hosted room. Checking it and pressing the decision button must show the completion
 * dialog and make the server report the room gone.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.deleteroom;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J46: the host's rooms alone are listed, and a checked one is deleted. */
@RunWith(RobolectricTestRunner.class)
public class DeleteRoomActivityTest {

    /**
     * TestServer.get() starts the server once for the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    @Test
    public void theHostDeletesTheCheckedRoom() throws Exception {
        long me = RoomTestSupport.login("rooms46");
        // Both rooms are made by the logged-in user; only the marks below decide which one counts
        // as hosted.
        RoomData hosted = RoomTestSupport.createRoom("Mine", new JSONObject().put("openness", 1));
        RoomData joined = RoomTestSupport.createRoom("Theirs", new JSONObject().put("openness", 1));
        // The joined room comes first, so a list that ignored the host mark would show it at
        // position 0.
        MainTabLogic main = RoomTestSupport.mainTabLogic(joined, hosted);
        main.listState.markAsHost(hosted.getId());
        main.listState.addGuest(joined.getId());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteRoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(main));
        DeleteRoomActivity screen = Robolectric.buildActivity(DeleteRoomActivity.class, intent).setup().get();
        // Idling lets the screen show dialog2 before the test presses its positive button.
        shadowOf(Looper.getMainLooper()).idle();
        screen.dialog2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, screen.adapter.getCount());
        assertEquals(hosted.getId(), screen.adapter.getItem(0).getId());
        ListView list = screen.findViewById(R.id.deleteRoomList);
        // populateItems lays out the rows so getChildAt(0) returns a view to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        screen.findViewById(R.id.decisionButton).performClick();

        // The delete request goes to the server, so the test waits until dialog2 shows again as
        // the completion dialog.
        await(() -> screen.dialog2 != null && screen.dialog2.isShowing());
        assertEquals(screen.getString(R.string.room_delete_completed_title), ((TextView) screen.dialog2.findViewById(R.id.title)).getText().toString());
        // serverRoom returns null only when the server's reply flag is not 0.
        assertNull(RoomTestSupport.serverRoom(hosted.getId(), me));
    }
}
