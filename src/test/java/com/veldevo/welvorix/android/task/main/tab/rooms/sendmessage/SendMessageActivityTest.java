package com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.PushTestSupport;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import appserver.ServerData;

import java.util.HashSet;
import java.util.Set;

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

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.get();
    }

    private static ServerData.Room groupRoom(ServerData data, String name, long host, long guest) {
        ServerData.Room room = data.newRoom();
        room.openness = RoomData.OPENNESS.LIMITED.getIndex();
        room.name = name;
        room.members.put(host, ServerData.HOST);
        room.members.put(guest, ServerData.GUEST);
        return room;
    }

    /** Rooms the server pushed this text into, for this member. */
    private static Set<Long> roomsWith(ServerData data, long member, String text) {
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
        MainTabLogic tabs = new MainTabLogic();
        for (ServerData.Room room : rooms) {
            tabs.rooms.add(RoomData.fromJSON(room.toJson(user)));
        }
        Intent open = new Intent().setClassName(RuntimeEnvironment.getApplication(), SendMessageActivity.class.getName())
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(tabs));
        ActivityController<SendMessageActivity> controller = Robolectric.buildActivity(SendMessageActivity.class, open).setup();
        SendMessageActivity screen = controller.get();
        await(() -> screen.roomAdapter != null);
        if (screen.dialog != null) {
            screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> screen.dialog == null);
        }
        return controller;
    }

    @Test
    public void oneMessageReachesBothTickedRooms() throws Exception {
        ServerData data = TestServer.get().data;
        ServerData.User carol = data.newUser();
        carol.name = "Carol";
        ServerData.User dan = data.newUser();
        dan.name = "Dan";
        ServerData.Room first = groupRoom(data, "first", carol.id, dan.id);
        ServerData.Room second = groupRoom(data, "second", carol.id, dan.id);
        PushTestSupport.login(carol.id);

        ActivityController<SendMessageActivity> controller = open(carol, first, second);
        SendMessageActivity screen = controller.get();
        screen.findViewById(R.id.allCheckButton).performClick();
        assertEquals(2, screen.roomAdapter.selectedCount);
        ((EditText) screen.findViewById(R.id.sendPacketContent)).setText("to both rooms");
        screen.findViewById(R.id.pumpkin_button).performClick();

        Set<Long> both = new HashSet<>();
        both.add(first.id);
        both.add(second.id);
        await(() -> roomsWith(data, dan.id, "to both rooms").equals(both));
        await(() -> screen.sendLogic.sentRoomIds.size() == 2 && screen.dialog != null);
        assertEquals(0, screen.sendLogic.failedRooms.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void aRoomTheServerNoLongerKnowsIsReportedAsNotSent() throws Exception {
        ServerData data = TestServer.get().data;
        ServerData.User erin = data.newUser();
        ServerData.User fay = data.newUser();
        ServerData.Room gone = groupRoom(data, "gone", erin.id, fay.id);
        PushTestSupport.login(erin.id);
        ActivityController<SendMessageActivity> controller = open(erin, gone);
        SendMessageActivity screen = controller.get();
        data.rooms.remove(gone.id);

        screen.findViewById(R.id.allCheckButton).performClick();
        ((EditText) screen.findViewById(R.id.sendPacketContent)).setText("nobody gets this");
        screen.findViewById(R.id.pumpkin_button).performClick();
        await(() -> screen.dialog != null);
        assertEquals(1, screen.sendLogic.failedRooms.size());
        screen.dialog.findViewById(R.id.positiveButton).performClick();   // "sent": the error count follows
        await(() -> screen.dialog != null);
        assertEquals(screen.getString(R.string.room_send_message_send_error_num_title),
                ((TextView) screen.dialog.findViewById(R.id.title)).getText().toString());
        screen.dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }
}
