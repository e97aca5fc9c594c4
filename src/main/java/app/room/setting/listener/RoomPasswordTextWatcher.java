/*
 * Copies the field's text into greeting after every change, text set from code included, and sets
 * roomLoaded; on save, SaveRoomClickListener overwrites greeting from limitPasswordEdit anyway.
 */
package app.room.setting.listener;

import android.text.Editable;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

/**
 * The password field holds the room's greeting; keeps it in step and marks the settings as
 * changed.
 */
public class RoomPasswordTextWatcher extends SimpleTextWatcher {

    public final SettingRoomActivity settingActivity;

    public RoomPasswordTextWatcher(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        settingActivity.greeting = s.toString();
        settingActivity.settingLogic.roomLoaded = true;
    }

}
