/*
 * On a click, logs when logging is on and asks the activity's settingLogic to move to the GALLERY
 * scene; it touches no form state and does not set roomLoaded.
 */
package app.room.setting.listener;

import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

/**
 * Click handler that sends the room settings flow to the icon picker.
 */
public class ChangeIconClickListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public ChangeIconClickListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        if (Log.isEnabled()) {
            Log.debug("SettingRoomActivity", "changeIcon");
        }
        settingActivity.settingLogic.moveToScene(SettingRoomLogic.NEXT_SCENE.GALLERY);
    }

}
