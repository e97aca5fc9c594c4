/*
 * Text watcher that ignores the new text. After any change to the field it watches, it only sets
 * settingLogic.roomLoaded to true on the settings activity.
 */
package app.room.setting.listener;

import android.text.Editable;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

public class SettingChangeWatcher extends SimpleTextWatcher {

    public final SettingRoomActivity settingActivity;

    public SettingChangeWatcher(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        settingActivity.settingLogic.roomLoaded = true;
    }

}
