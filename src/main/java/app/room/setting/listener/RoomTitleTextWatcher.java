/*
 * Copies the title field's text into roomName after every change and sets roomLoaded;
 * SaveRoomClickListener reads roomTitle again on save, so both give the same name.
 */
package app.room.setting.listener;

import android.text.Editable;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

/**
 * Keeps the room name in step with the title field and marks the settings as changed.
 */
public class RoomTitleTextWatcher extends SimpleTextWatcher {

    public final SettingRoomActivity settingActivity;

    public RoomTitleTextWatcher(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        settingActivity.roomName = s.toString();
        settingActivity.settingLogic.roomLoaded = true;
    }

}
