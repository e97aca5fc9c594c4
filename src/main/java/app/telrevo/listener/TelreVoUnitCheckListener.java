/*
 * Copies a check box's state into activity.logic.flagSeven on every change. Checked stores true
 * and unchecked stores false, so the field follows the box's latest state.
 */
package app.telrevo.listener;

import android.widget.CompoundButton;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;

public class TelreVoUnitCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final TelreVoSettingActivity activity;
    public TelreVoUnitCheckListener(TelreVoSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked) {
            activity.logic.flagSeven = true;

        } else {
            activity.logic.flagSeven = false;
        }
    }
}
