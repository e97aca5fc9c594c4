/*
 * Click handler for the room settings screen: on a tap it writes a debug log line only while
 * logging is enabled, then asks the activity's settingLogic to move to the ADD_GUEST scene.
 */
package app.room.setting.listener;

import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

public class AddGuestListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public AddGuestListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
		if( Log.isEnabled() ) {
			Log.debug("SettingRoomActivity", "addGuest");
		}
		settingActivity.settingLogic.moveToScene(SettingRoomLogic.NEXT_SCENE.ADD_GUEST);
    }

}
