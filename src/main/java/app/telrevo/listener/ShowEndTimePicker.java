/*
 * Click handler that marks the logic as editing the END setting and opens a TimePickerFragment
 * seeded with logic.delay as the hour and logic.count as the minute.
 */
package app.telrevo.listener;

import android.os.Bundle;
import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;
import com.veldevo.welvorix.core.logic.TelreVoLogic;

public class ShowEndTimePicker implements View.OnClickListener {
    private final TelreVoSettingActivity activity;

    public ShowEndTimePicker(TelreVoSettingActivity activity2) {
        this.activity = activity2;
    }

    public void onClick(View v) {
        // settingType is set first, so it already holds END while the picker is open and when its
        // result arrives.
        this.activity.logic.settingType = TelreVoLogic.SETTING_TYPE.END;
        TimePickerFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        // The keys hour and minute match what TimePickerFragment reads in onCreateDialog.
        args.putInt("hour", this.activity.logic.delay);
        args.putInt("minute", this.activity.logic.count);
        newFragment.setArguments(args);
        newFragment.show(this.activity.getSupportFragmentManager(), "timePicker");
    }
}
