/*
 * Flips the guest denial switch on each click and sets settingLogic.roomLoaded; no activity field
 * is kept, since SaveRoomClickListener reads the switch itself at save time.
 */
package app.room.setting.listener;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// ゲスト拒否設定をトグルするリスナー
public class PermissionToggleListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public PermissionToggleListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        SwitchCompat permissionCheckBox = settingActivity.findViewById(R.id.permissionCheckBox);
        permissionCheckBox.setChecked(!permissionCheckBox.isChecked());
        settingActivity.settingLogic.roomLoaded = true;
    }

}
