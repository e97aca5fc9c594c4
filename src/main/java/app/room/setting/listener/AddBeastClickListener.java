/*
 * On a click, logs when logging is on and asks the activity's settingLogic to move to the
 * ADD_BEAST scene; it touches no form state and does not set roomLoaded.
 */
package app.room.setting.listener;

import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

/**
 * Click handler that sends the room settings flow to the add-beast scene.
 */
public class AddBeastClickListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public AddBeastClickListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        if (Log.isEnabled()) {
            Log.debug("SettingRoomActivity", "addBeast");
        }
        settingActivity.settingLogic.moveToScene(SettingRoomLogic.NEXT_SCENE.ADD_BEAST);
    }

}
