/*
 * Handles a tap on the openness row by flipping the opennessCheckBox switch in code. The P2P
 * openness button and switch then follow it and are enabled only while openness is off. Turning
 * openness on also forces the P2P switch off, shows the openness explanation and paints both P2P
 * texts in lockedColor. Turning it off restores the two unlocked colors passed to the constructor.
 */
package app.room.setting.listener;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// 公開設定をトグルしたときのリスナー
public class OpennessToggleListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;
    public final int lockedColor;
    public final int unlockedColor;
    public final int unlockedAbstractColor;

    public OpennessToggleListener(SettingRoomActivity settingActivity, int lockedColor, int unlockedColor, int unlockedAbstractColor) {
        this.settingActivity = settingActivity;
        this.lockedColor = lockedColor;
        this.unlockedColor = unlockedColor;
        this.unlockedAbstractColor = unlockedAbstractColor;
    }

    @Override
    public void onClick(View v) {
        SwitchCompat opennessCheckBox = settingActivity.findViewById(R.id.opennessCheckBox);
        // The new state comes from the switch's current value, so each tap inverts it: off becomes
        // on, and on becomes off.
        boolean isChecked = !opennessCheckBox.isChecked();
        opennessCheckBox.setChecked(isChecked);

        // P2P公開設定のボタンの有効状態も変える
        ((Button) settingActivity.findViewById(R.id.p2pOpennessButton)).setEnabled(!isChecked);
        SwitchCompat p2pOpennessCheckboxView = settingActivity.findViewById(R.id.p2pOpennessCheckBox);
        p2pOpennessCheckboxView.setEnabled(!isChecked);

        // 関連するテキストビューの色も変える
        TextView p2pOpennessView = settingActivity.findViewById(R.id.p2pOpennessText);
        TextView p2pOpennessAbstractView = settingActivity.findViewById(R.id.p2pOpennessAbstractText);
        if (isChecked) {
            p2pOpennessCheckboxView.setChecked(false); // P2P公開もオフにする
            SettingRoomActivity.showOpennessExplanation(settingActivity);
            p2pOpennessView.setTextColor(lockedColor);
            p2pOpennessAbstractView.setTextColor(lockedColor);
        } else {
            p2pOpennessView.setTextColor(unlockedColor);
            p2pOpennessAbstractView.setTextColor(unlockedAbstractColor);
        }

        // Sets settingLogic.roomLoaded, the same flag the text watchers and the P2P toggle set
        // after a change.
        settingActivity.settingLogic.roomLoaded = true;
    }

}
