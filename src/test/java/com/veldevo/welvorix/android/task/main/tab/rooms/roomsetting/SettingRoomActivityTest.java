/*
 * Tests the room settings screen for creating a room, rejecting a blank name and renaming an
 * existing room, checking what the shared TestServer stored. Tests build the screen with start,
 * which registers the logic objects and passes them as intent extras. They fill the fields, turn
 * openness on with makePublic and press the decision button. They then wait for the completion
 * dialog and read the room back with RoomTestSupport.serverRoom. The creation test connects
 * WelvorixLogic first, so tearDown clears its session and the server lists that the next test
 * would otherwise inherit.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting;

import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.net.TestServer;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.ServerListManager;
import app.welvorix.callback.WelvorixLogic;

import com.veldevo.welvorix.android.PlatformWrapper;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J40 create a room, J41 edit it, and the refusal of an empty name, on the room settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingRoomActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.get();
    }

    @After
    public void tearDown() {
        // WelvorixLogic and ServerListManager are singletons; clearing the session and both server
        // lists after each test stops one test's connection from reaching the next.
        WelvorixLogic.getInstance().clearSession();
        ServerListManager.getInstance().allServers.clear();
        ServerListManager.getInstance().availableServers.clear();
    }

    /**
     * With room null the intent carries no room_logic extra, as in both creation tests; the rename
     * test passes the room's logic.
     */
    private static SettingRoomActivity start(MainTabLogic main, RoomLogic room) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingRoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(main));
        if (room != null) {
            intent.putExtra("room_logic", LogicManager.instance.registerLogic(room));
        }
        return Robolectric.buildActivity(SettingRoomActivity.class, intent).setup().get();
    }

    /** Turns openness on and answers its explanation. */
    private static void makePublic(SettingRoomActivity screen) {
        screen.findViewById(R.id.opennessButton).performClick();
        // An explanation dialog may not appear; only if it does is its positive button pressed and
        // the main looper run to apply the answer.
        if (screen.dialog != null) {
            screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void createsAPublicGroupRoomHostedByTheUser() throws Exception {
        long me = RoomTestSupport.login("rooms40");
        new PlatformWrapper();
        // Switches to the engine server, connects as me using the user id as a string, and waits
        // for isReady before the screen opens.
        TestServer.useEngineServer();
        WelvorixLogic.getInstance().connect("127.0.0.1", String.valueOf(me));
        await(() -> WelvorixLogic.getInstance().isReady);

        MainTabLogic main = RoomTestSupport.mainTabLogic();
        SettingRoomActivity screen = start(main, null);
        ((EditText) screen.findViewById(R.id.roomTitle)).setText("Forty");
        ((EditText) screen.findViewById(R.id.roomTags)).setText("chat  music");
        makePublic(screen);
        // Pressing the permission button is what the denial_guest check further down relies on.
        screen.findViewById(R.id.permissionButton).performClick();
        screen.findViewById(R.id.decisionButton).performClick();

        // The dialog showing marks the save as done; the room id is read from the settings logic
        // only after that.
        await(() -> screen.dialog != null && screen.dialog.isShowing());
        long roomId = screen.settingLogic.room.getId();
        JSONObject room = RoomTestSupport.serverRoom(roomId, me);
        assertEquals("Forty", room.getString("name"));
        assertEquals(RoomData.OPENNESS.PUBLIC.getIndex(), room.getInt("openness"));
        assertEquals(SettingRoomLogic.CLIENT_TYPE.HOST.getIndex(), room.getInt("position"));
        // The tags typed as "chat  music", with two spaces, are stored as two tags with no empty
        // one between them.
        assertEquals("[\"chat\",\"music\"]", room.getJSONArray("tags").toString());
        assertTrue(room.getBoolean("denial_guest"));
        assertFalse(room.getBoolean("heroMode"));

        // confirming the saved room opens it as its host
        confirm(screen.dialog);
        // Confirming starts RoomActivity, selects the new room on the main tab logic and records
        // me as its host in the list state.
        assertEquals(RoomActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(roomId, main.selectedRoom.getId());
        assertEquals(SettingRoomLogic.CLIENT_TYPE.HOST.getIndex(), main.listState.getClientType(roomId));
    }

    @Test
    public void anEmptyNameIsRefusedWithTheAppsMessage() throws Exception {
        RoomTestSupport.login("rooms40e");
        SettingRoomActivity screen = start(RoomTestSupport.mainTabLogic(), null);
        ((EditText) screen.findViewById(R.id.roomTitle)).setText("\u3000 ");
        screen.findViewById(R.id.decisionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal comes as the screen's dialog showing the app's no-name message.
        assertTrue(screen.dialog.isShowing());
        assertEquals(screen.getString(R.string.room_setting_error_dialog_no_input_name),
                ((TextView) screen.dialog.findViewById(R.id.message)).getText().toString());
        // nothing was sent, so a corrected name can be saved
        assertFalse(screen.settingLogic.sending);
    }

    @Test
    public void theHostRenamesTheRoomAndOpensIt() throws Exception {
        long me = RoomTestSupport.login("rooms41");
        // The room is created with one tag and NG words enabled with two words, so the screen has
        // values to load back.
        RoomData created = RoomTestSupport.createRoom("Old", new JSONObject().put("openness", 1).put("room_tag", "talk")
                .put("ng_enable", true).put("ng_words", "spam scam"));
        // the room list's copy carries no tags: the screen fetches them
        created.deleteAllTag();
        RoomLogic roomLogic = new RoomLogic(false);
        roomLogic.setRoomData(created);
        MainTabLogic main = RoomTestSupport.mainTabLogic(created);

        SettingRoomActivity screen = start(main, roomLogic);
        EditText tags = screen.findViewById(R.id.roomTags);
        EditText ngWords = screen.findViewById(R.id.ngWords);
        // Tags and NG words are filled in after setup, so the test waits until both fields show
        // the server's values.
        await(() -> tags.getText().toString().equals("talk") && ngWords.getText().toString().equals("spam scam"));
        // The openness switch starts unchecked for this room, so makePublic turns it on.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.opennessCheckBox)).isChecked());

        ((EditText) screen.findViewById(R.id.roomTitle)).setText("New");
        makePublic(screen);
        screen.findViewById(R.id.decisionButton).performClick();

        await(() -> screen.dialog != null && screen.dialog.isShowing());
        JSONObject room = RoomTestSupport.serverRoom(created.getId(), me);
        assertEquals("New", room.getString("name"));
        assertEquals(RoomData.OPENNESS.PUBLIC.getIndex(), room.getInt("openness"));
        // The tag comes through the save unchanged, though the copy passed to the screen had none.
        assertEquals("[\"talk\"]", room.getJSONArray("tags").toString());
        // NG words stay enabled on the server after the rename.
        assertTrue(room.getBoolean("ng_word"));
        assertEquals(SettingRoomLogic.CLIENT_TYPE.HOST.getIndex(), room.getInt("position"));
    }
}
