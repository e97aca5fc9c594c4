/*
 * Sets the activity's dialog slot back to null when clicked, so checks such as
 * BackConfirmRunnable's can show a new dialog; it does not close any dialog itself.
 */
package app.room.setting.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

/**
 * Closing the input error dialog frees the screen's single dialog slot.
 */
public class ClearDialogClickListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public ClearDialogClickListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        settingActivity.dialog = null;
    }

}
