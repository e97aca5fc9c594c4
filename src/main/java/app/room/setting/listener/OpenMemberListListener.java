/*
 * Handles a tap on the room settings screen. It logs "memberList" only when logging is on, then
 * tells the activity's settingLogic to move to the MEMBER_LIST scene, the same path the add host
 * and add guest listeners take.
 */
package app.room.setting.listener;

import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

public class OpenMemberListListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public OpenMemberListListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        if (Log.isEnabled()) {
            Log.debug("SettingRoomActivity", "memberList");
        }
        settingActivity.settingLogic.moveToScene(SettingRoomLogic.NEXT_SCENE.MEMBER_LIST);
    }

}
