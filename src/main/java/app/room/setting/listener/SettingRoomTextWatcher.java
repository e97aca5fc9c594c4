/*
 * Sets the room setting logic's roomLoaded flag to true after any edit of the watched text, using
 * the single hook SimpleTextWatcher leaves open.
 */
package app.room.setting.listener;

import android.text.Editable;

import app.ui.common.SimpleTextWatcher;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

/**
 * Marks the room settings as changed when the NG-word field is edited.
 */
public class SettingRoomTextWatcher extends SimpleTextWatcher {

    public final SettingRoomActivity settingActivity;

    public SettingRoomTextWatcher(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every change, including deletions and edits that restore the earlier text; this
        // class never clears the flag.
        settingActivity.settingLogic.roomLoaded = true;
    }

}
