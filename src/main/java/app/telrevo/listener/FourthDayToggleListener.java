/*
 * Copies a toggle's checked state into the activity's logic.flagFour on every change, so the field
 * mirrors the button from its first change onward.
 */
package app.telrevo.listener;

import android.widget.CompoundButton;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;

public class FourthDayToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final TelreVoSettingActivity activity;

    public FourthDayToggleListener(TelreVoSettingActivity activity2) {
        this.activity = activity2;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.logic.flagFour = isChecked;
    }
}
