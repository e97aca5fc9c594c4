/*
 * Copies a toggle's checked state into the activity's logic.hasEnd on every change, so the field
 * mirrors the button from its first change onward.
 */
package app.telrevo.listener;

import android.widget.CompoundButton;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;

public class SecondDayToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final TelreVoSettingActivity activity;

    public SecondDayToggleListener(TelreVoSettingActivity activity2) {
        this.activity = activity2;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.logic.hasEnd = isChecked;
    }
}
