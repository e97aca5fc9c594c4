/*
 * Click handler that marks the logic as editing the START setting and opens a TimePickerFragment
 * seeded with logic.startTime as the hour and logic.endTime as the minute.
 */
package app.telrevo.listener;

import android.os.Bundle;
import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;
import com.veldevo.welvorix.core.logic.TelreVoLogic;

public class ShowStartTimePicker implements View.OnClickListener {
    private final TelreVoSettingActivity activity;

    public ShowStartTimePicker(TelreVoSettingActivity activity2) {
        this.activity = activity2;
    }

    public void onClick(View v) {
        // settingType is set first, so it already holds START while the picker is open and when
        // its result arrives.
        this.activity.logic.settingType = TelreVoLogic.SETTING_TYPE.START;
        TimePickerFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        // The keys hour and minute match what TimePickerFragment reads in onCreateDialog.
        args.putInt("hour", this.activity.logic.startTime);
        args.putInt("minute", this.activity.logic.endTime);
        newFragment.setArguments(args);
        newFragment.show(this.activity.getSupportFragmentManager(), "timePicker");
    }
}
