/*
 * Flips the password switch when its row is tapped and sets no state of its own; limitPassword,
 * the field visibility and roomLoaded are left to the listener on the switch.
 */
package app.room.setting.listener;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// 合言葉設定の行をタップしたときのリスナー
public class LimitPasswordClickListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public LimitPasswordClickListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        SwitchCompat limitPasswordCheckBox = settingActivity.findViewById(R.id.limitPasswordCheckBox);
        // The switch's own change listener shows or hides the password fields.
        limitPasswordCheckBox.setChecked(!limitPasswordCheckBox.isChecked());
    }

}
