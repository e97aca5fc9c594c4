/*
 * Checks the multi-send screen, which posts one message to every ticked room. Rooms are created
 * directly in the test server's data with a host and a guest each, and success is read from the
 * push records the server made for the guest. The first test goes in from the main tab's menu and
 * covers the picture button with and without ticked rooms, the select-all label, the send, and the
 * row texts after it. The second opens the screen through a helper, removes its only room from the
 * server before sending, and follows the error dialogs until the screen finishes.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.MainScreenTestSupport;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport;
import com.veldevo.welvorix.android.gcm.PushTestSupport;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import appserver.ServerData;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J76: one message goes to every room ticked on the multi-send screen. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {
    /**
     * Starts the main tab screens and closes them after each test.
     */
    private final MainScreenTestSupport screens = new MainScreenTestSupport();

    @After
    public void closeScreens() {
        screens.close();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.get();
    }

    private static ServerData.Room groupRoom(ServerData data, String name, long host, long guest) {
        // Each room has openness LIMITED, with the given host and guest as its members.
        ServerData.Room room = data.newRoom();
        room.openness = RoomData.OPENNESS.LIMITED.getIndex();
        room.name = name;
        room.members.put(host, ServerData.HOST);
        room.members.put(guest, ServerData.GUEST);
        return room;
    }

    /** Rooms the server pushed this text into, for this member. */
    private static Set<Long> roomsWith(ServerData data, long member, String text) {
        // Scans every push the server recorded and keeps the room ids whose target and content
        // match; a set, so repeated pushes to one room count once.
        Set<Long> rooms = new HashSet<>();
        for (ServerData.Outgoing push : data.outgoing("push")) {
            if (push.data.optLong("target_user_id") == member && push.data.optString("post_content").equals(text)) {
                rooms.add(push.data.optLong("room_id"));
            }
        }
        return rooms;
    }

    /** Opened as the main tab opens it (scene SEND_MESSAGE), past the one-time explanation. */
    private static ActivityController<SendMessageActivity> open(ServerData.User user, ServerData.Room... rooms) throws Exception {
        // The main tab logic is filled with each room as the given user sees it, so the screen
        // lists exactly these rooms.
        MainTabLogic tabs = new MainTabLogic();
        for (ServerData.Room room : rooms) {
            tabs.rooms.add(RoomData.fromJSON(room.toJson(user)));
        }
        Intent open = new Intent().setClassName(RuntimeEnvironment.getApplication(), SendMessageActivity.class.getName())
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(tabs));
        ActivityController<SendMessageActivity> controller = Robolectric.buildActivity(SendMessageActivity.class, open).setup();
        SendMessageActivity screen = controller.get();
        await(() -> screen.roomAdapter != null);
        // The explanation is shown only once, so there may be no dialog to close.
        if (screen.dialog != null) {
            screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> screen.dialog == null);
        }
        return controller;
    }

    /** The tick of the row (two rows fit on the screen, the list scrolls to the third). */
    private static boolean ticked(ListView list, int position) {
        return ((CheckBox) MainScreenTestSupport.row(list, position).findViewById(R.id.checkBox)).isChecked();
    }

    /** The row's text as the list draws the row anew, from what the device keeps. */
    private static String rowText(ListView list, int position) {
        // getView with no view to reuse builds the row anew, so the text comes from the adapter's
        // data, not from a row already on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.roomComment)).getText().toString();
    }

    @Test
    public void oneMessageReachesTheTickedRoomsFromTheMainMenu() throws Exception {
        ServerData data = TestServer.get().data;
        long carol = register("carol76", "Carol");
        long dan = register("dan76", "Dan");
        ServerData.Room alpha = groupRoom(data, "Alpha", carol, dan);
        groupRoom(data, "Beta", carol, dan);
        ServerData.Room gamma = groupRoom(data, "Gamma", carol, dan);
        MainTabActivity main = screens.start("carol76", carol);
        // Waits until all three rooms have loaded, so the send screen lists them all.
        await(() -> main.logic.rooms.size() == 3);
        shadowOf(main).clickMenuItem(R.id.action_send_message);
        SendMessageActivity screen = screens.next(main, SendMessageActivity.class);
        await(() -> screen.roomAdapter != null);
        if (screen.dialog != null) {
            screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> screen.dialog == null);
        }
        ListView list = screen.findViewById(R.id.sendRoomList);
        // with no room ticked, the picture button asks for one first
        screen.findViewById(R.id.menu).performClick();
        await(() -> screen.dialog != null);
        assertEquals(screen.getString(R.string.room_send_message_not_select_error), FriendsTestSupport.text(screen.dialog, R.id.message));
        screen.dialog.findViewById(R.id.positiveButton).performClick();

        // a tap on a row ticks it: Alpha and Gamma; Beta ticked too ticks the select-all box, and unticked again clears it
        boolean[] ticked = new boolean[3];
        int beta = -1;
        for (int i = 0; i < 3; i++) {
            String name = screen.roomAdapter.getItem(i).getName();
            if (!name.equals("Beta")) {
                list.performItemClick(MainScreenTestSupport.row(list, i), i, i);
                ticked[i] = true;
            } else {
                beta = i;
            }
        }
        // Ticking Beta ticks all three rows, so the box's label turns to all_uncheck; unticking it
        // returns the label to all_check.
        for (int label : new int[] { R.string.room_send_message_all_uncheck, R.string.room_send_message_all_check }) {
            list.performItemClick(MainScreenTestSupport.row(list, beta), beta, beta);
            assertEquals(screen.getString(label), ((TextView) screen.findViewById(R.id.allCheckText)).getText().toString());
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(ticked[i], ticked(list, i));
        }
        // now the picture button opens the device's gallery
        RoomTestSupport.installGallery(screen);
        screen.findViewById(R.id.menu).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Cancelling the pick leaves the ticked rooms as they were.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);

        ((EditText) screen.findViewById(R.id.sendPacketContent)).setText("Meeting moved to Friday");
        // This button sends the typed text to every ticked room.
        screen.findViewById(R.id.pumpkin_button).performClick();
        Set<Long> both = new HashSet<>();
        both.add(alpha.id);
        both.add(gamma.id);
        // Dan gets the text for Alpha and Gamma only: Beta was unticked.
        await(() -> roomsWith(data, dan, "Meeting moved to Friday").equals(both));
        await(() -> screen.sendLogic.sentRoomIds.size() == 2 && screen.dialog != null);
        // Both rooms were sent, and none failed.
        assertEquals(0, screen.sendLogic.failedRooms.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(ticked[i], ticked(list, i));
            // After the send, only the ticked rows show the new text, and their ticks stay as they
            // were.
            assertEquals(ticked[i], rowText(list, i).equals("Meeting moved to Friday"));
        }
    }

    @Test
    public void aRoomTheServerNoLongerKnowsIsReportedAsNotSent() throws Exception {
        ServerData data = TestServer.get().data;
        // Both users are made straight in the server data; only the sender logs in.
        ServerData.User erin = data.newUser();
        ServerData.User fay = data.newUser();
        ServerData.Room gone = groupRoom(data, "gone", erin.id, fay.id);
        PushTestSupport.login(erin.id);
        ActivityController<SendMessageActivity> controller = open(erin, gone);
        SendMessageActivity screen = controller.get();
        // The room is removed from the server after the screen has loaded it, so the device still
        // lists it.
        data.rooms.remove(gone.id);

        // Select-all ticks the only row.
        screen.findViewById(R.id.allCheckButton).performClick();
        ((EditText) screen.findViewById(R.id.sendPacketContent)).setText("nobody gets this");
        screen.findViewById(R.id.pumpkin_button).performClick();
        await(() -> screen.dialog != null);
        // The one ticked room is counted as failed, not as sent.
        assertEquals(1, screen.sendLogic.failedRooms.size());
        screen.dialog.findViewById(R.id.positiveButton).performClick();   // "sent": the error count follows
        await(() -> screen.dialog != null);
        // The second dialog is the error-count dialog.
        assertEquals(screen.getString(R.string.room_send_message_send_error_num_title),
                ((TextView) screen.dialog.findViewById(R.id.title)).getText().toString());
        screen.dialog.findViewById(R.id.positiveButton).performClick();
        // Closing the error count finishes the screen; the controller then takes it through to
        // destroy.
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }
}
