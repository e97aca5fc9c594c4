/*
 * Handles a tap on the P2P openness row. It inverts the p2pOpennessCheckBox switch from its
 * current value, then sets settingLogic.roomLoaded to true, as the other setting listeners do.
 */
package app.room.setting.listener;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// P2P公開設定をトグルするリスナー
public class P2pOpennessToggleListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;

    public P2pOpennessToggleListener(SettingRoomActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        SwitchCompat p2pOpennessCheckBoxView = settingActivity.findViewById(R.id.p2pOpennessCheckBox);
        p2pOpennessCheckBoxView.setChecked(!p2pOpennessCheckBoxView.isChecked());
        settingActivity.settingLogic.roomLoaded = true;
    }

}
