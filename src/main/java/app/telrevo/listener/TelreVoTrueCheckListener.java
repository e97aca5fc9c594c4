/*
 * Copies a check box's state into activity.logic.flagSix on every change. Checked stores true and
 * unchecked stores false, so the field follows the box's latest state.
 */
package app.telrevo.listener;

import android.widget.CompoundButton;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;

public class TelreVoTrueCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final TelreVoSettingActivity activity;
    public TelreVoTrueCheckListener(TelreVoSettingActivity activity) {
        this.activity = activity;

    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked) {
            activity.logic.flagSix = true;

        } else {
            activity.logic.flagSix = false;
        }
    }
}
