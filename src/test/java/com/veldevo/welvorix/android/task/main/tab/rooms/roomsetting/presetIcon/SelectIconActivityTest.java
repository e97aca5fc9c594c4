/*
 * Follows a room icon from the room settings screen, through the preset picker and back. The
 * settings screen is opened with a registered main tab logic, and tapping its icon starts the
 * picker for a result. The picker is built separately from the intent that was started, and a
 * preset is tapped. The test then takes the picker through to destroy, and hands its result to the
 * settings screen by hand. The chosen picture travels in the application's pendingBitmap, not in
 * the result intent.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.presetIcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.RoomTestSupport;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J42: the room icon is chosen from the presets and comes back to the room settings. */
@RunWith(RobolectricTestRunner.class)
public class SelectIconActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before the test, so the login below can reach the test server.
        TestServer.get();
    }

    @Test
    public void aChosenPresetBecomesTheRoomsNewIcon() throws Exception {
        RoomTestSupport.login("rooms42");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SettingRoomActivity.class)
                .putExtra("main_tab_logic", LogicManager.instance.registerLogic(RoomTestSupport.mainTabLogic()));
        // setup() takes the settings screen through create, start and resume, so its views can be
        // clicked at once.
        SettingRoomActivity setting = Robolectric.buildActivity(SettingRoomActivity.class, start).setup().get();

        setting.findViewById(R.id.roomIcon).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(setting).getNextStartedActivityForResult();
        // The icon tap must start the preset picker; it is started for a result, so the settings
        // screen expects an answer.
        assertEquals(SelectIconActivity.class.getName(), picker.intent.getComponent().getClassName());

        // The picker is built from the very intent the settings screen started, so it gets the
        // same extras.
        ActivityController<SelectIconActivity> selectScreen = Robolectric.buildActivity(SelectIconActivity.class, picker.intent).setup();
        SelectIconActivity select = selectScreen.get();
        GridView grid = select.findViewById(R.id.presetList);
        // The grid shows exactly one cell per entry in presetIcons.
        assertEquals(SelectIconActivity.presetIcons.length, grid.getAdapter().getCount());
        // Position 2 is tapped with a null view; the picker then reports success and finishes.
        grid.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(select.isFinishing());
        // Destroying the picker shows that the chosen bitmap outlives the screen that picked it.
        selectScreen.pause().stop().destroy();
        assertTrue(select.isDestroyed());
        assertNotNull(((BaseApplication) setting.getApplication()).pendingBitmap);

        // Robolectric does not pass results between separately built activities, so the result is
        // delivered here; its intent is empty because the picture waits in pendingBitmap.
        shadowOf(setting).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertTrue(setting.settingLogic.iconChanged);
        // Once the settings screen takes pendingBitmap, it is cleared, so a later visit does not
        // pick up an old picture.
        assertNull(((BaseApplication) setting.getApplication()).pendingBitmap);
        assertNotNull(setting.getIcon());
    }
}
