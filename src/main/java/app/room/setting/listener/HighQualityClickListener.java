/*
 * Flips the high quality switch on a row click only while that switch is enabled, which
 * HeroModeClickListener ties to hero mode, and then sets settingLogic.roomLoaded like the other
 * editing listeners.
 */
package app.room.setting.listener;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// 高画質設定をトグルするリスナー
public class HighQualityClickListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public HighQualityClickListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        SwitchCompat highQualityCheckBox = settingActivity.findViewById(R.id.highQualityCheckBox);
        // High quality can only change while hero mode has the switch enabled.
        if (!highQualityCheckBox.isEnabled()) {
            return;
        }
        highQualityCheckBox.setChecked(!highQualityCheckBox.isChecked());
        settingActivity.settingLogic.roomLoaded = true;
    }

}
