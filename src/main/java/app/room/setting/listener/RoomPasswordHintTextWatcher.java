/*
 * Copies the hint field's text into hint after every change and sets roomLoaded; text set from
 * code triggers it as well.
 */
package app.room.setting.listener;

import android.text.Editable;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

/**
 * Keeps the password hint in step with its field and marks the settings as changed.
 */
public class RoomPasswordHintTextWatcher extends SimpleTextWatcher {

    public final SettingRoomActivity settingActivity;

    public RoomPasswordHintTextWatcher(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        settingActivity.hint = s.toString();
        settingActivity.settingLogic.roomLoaded = true;
    }

}
