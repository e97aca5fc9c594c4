/*
 * Shows a two-button confirm dialog on the settings activity, using the activity's dialog field as
 * a single slot. Nothing is shown while the activity is finishing or another dialog already holds
 * the slot. Either button empties the slot; the first also finishes the activity, leaving the
 * unsaved edits behind.
 */
package app.room.setting.listener;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * Asks whether to leave the room settings without saving the changes.
 */
public class BackConfirmRunnable implements Runnable {

    public final SettingRoomActivity settingActivity;

    public BackConfirmRunnable(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void run() {
        if (settingActivity.isFinishing()) {
            return;
        }
        // A non-null slot means a dialog is already open, so a repeated back press does not stack
        // a second one.
        if (settingActivity.dialog != null) {
            return;
        }
        settingActivity.dialog = CommonVariable.getInstance().showTwoButtonDialog(
                settingActivity,
                R.string.edit_profile_back_check_dialog_title,
                R.string.edit_profile_back_check_dialog_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The slot is emptied before finish so nothing still sees a dialog as
                        // open.
                        settingActivity.dialog = null;
                        settingActivity.finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingActivity.dialog = null;
                    }
                });
        settingActivity.dialog.show();
    }

}
