/*
 * Toggles the hero mode switch from a row click and makes the high quality controls follow it:
 * enabled and drawn in the unlocked colors while on, disabled, unchecked and drawn in lockedColor
 * while off. The colors come from the caller, and every view is looked up by id on each click.
 * Each real toggle sets settingLogic.roomLoaded, as the other editing listeners here do.
 */
package app.room.setting.listener;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;

// ヒーローモードをトグルしたときのリスナー
public class HeroModeClickListener implements View.OnClickListener {

    public final SettingRoomActivity settingActivity;
    /**
     * Used for both high quality texts while hero mode is off; the two unlocked colors are applied
     * separately.
     */
    public final int lockedColor;
    public final int unlockedColor;
    public final int unlockedAbstractColor;

    public HeroModeClickListener(SettingRoomActivity settingActivity, int lockedColor, int unlockedColor, int unlockedAbstractColor) {
        this.settingActivity = settingActivity;
        this.lockedColor = lockedColor;
        this.unlockedColor = unlockedColor;
        this.unlockedAbstractColor = unlockedAbstractColor;
    }

    @Override
    public void onClick(View v) {
        SwitchCompat heroModeCheckBox = settingActivity.findViewById(R.id.heroModeCheckBox);
        // A locked hero mode leaves the switch disabled, and the row does nothing then.
        if (!heroModeCheckBox.isEnabled()) {
            return;
        }
        // The new state comes from the current one, so two clicks bring the switch back.
        boolean isChecked = !heroModeCheckBox.isChecked();
        heroModeCheckBox.setChecked(isChecked);

        // 高画質設定はヒーローモードの間だけ変えられる
        ((Button) settingActivity.findViewById(R.id.highQualityButton)).setEnabled(isChecked);
        SwitchCompat highQualityCheckBox = settingActivity.findViewById(R.id.highQualityCheckBox);
        highQualityCheckBox.setEnabled(isChecked);

        TextView highQualityText = settingActivity.findViewById(R.id.highQualityText);
        TextView highQualityAbstractText = settingActivity.findViewById(R.id.highQualityAbstractText);
        if (isChecked) {
            highQualityText.setTextColor(unlockedColor);
            highQualityAbstractText.setTextColor(unlockedAbstractColor);
        } else {
            // Without hero mode there is no high quality either.
            highQualityCheckBox.setChecked(false);
            highQualityText.setTextColor(lockedColor);
            highQualityAbstractText.setTextColor(lockedColor);
        }

        // Reached only after a real toggle; a click on a disabled switch has already returned.
        settingActivity.settingLogic.roomLoaded = true;
    }

}
