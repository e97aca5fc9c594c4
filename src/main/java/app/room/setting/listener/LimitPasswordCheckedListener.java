/*
 * Reacts to the password switch's checked change, whether it comes from a tap on the switch or
 * from setChecked in code: stores the state in limitPassword, shows or removes the password input
 * layout and sets settingLogic.roomLoaded.
 */
package app.room.setting.listener;

import android.view.View;
import android.widget.CompoundButton;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// 合言葉設定のON/OFFで入力欄を出し入れするリスナー
public class LimitPasswordCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final SettingRoomActivity settingActivity;

    public LimitPasswordCheckedListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settingActivity.limitPassword = isChecked;
        // GONE rather than INVISIBLE, so the section takes no space and the rows below move up.
        settingActivity.findViewById(R.id.limitPasswordSetLayout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // The row is laid out again, so the full-row button is fitted to it again afterwards.
        settingActivity.findViewById(R.id.limitPasswordLayout).post(new Runnable() {
            @Override
            public void run() {
                settingActivity.fitPasswordButtonHeight();
            }
        });
        // setChecked from code also lands here, so a state set in code marks the settings as
        // edited too.
        settingActivity.settingLogic.roomLoaded = true;
    }

}
