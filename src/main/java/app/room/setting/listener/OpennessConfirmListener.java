/*
 * Positive-button handler for a dialog with one checkbox. It stores whether the box is ticked as
 * the boolean system setting "SettingOpenness" through SqliteWrapper.
 */
package app.room.setting.listener;

import android.content.DialogInterface;
import android.widget.CheckBox;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// ダイアログのチェック状態を保存して閉じる
public class OpennessConfirmListener implements DialogInterface.OnClickListener {

    public final SettingRoomActivity settingActivity;
    public final CheckBox checkBox;

    public OpennessConfirmListener(SettingRoomActivity settingActivity, CheckBox checkBox) {
        this.settingActivity = settingActivity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean isChecked = checkBox.isChecked();
        SqliteWrapper.getInstance().setSystemSettingValue(settingActivity, "SettingOpenness", isChecked);
        dialog.cancel();
        // Clearing the activity's field after cancelling means the activity no longer holds the
        // dismissed dialog.
        settingActivity.dialog = null;
    }

}
