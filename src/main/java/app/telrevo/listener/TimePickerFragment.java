/*
 * Dialog fragment that builds a 24-hour TimePickerDialog from the hour and minute in its arguments
 * and hands the chosen time to the host activity, which acts as the time-set listener.
 */
package app.telrevo.listener;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Arguments must be set before the dialog is created, as both show handlers do; a missing
        // key reads as 0.
        int hour = bundle.getInt("hour");
        int minute = bundle.getInt("minute");
        // Casting getActivity() requires the host to be TelreVoSettingActivity.
        return new TimePickerDialog(getActivity(), (TelreVoSettingActivity) getActivity(), hour, minute, true);
    }

    /**
     * This is left empty because the dialog reports to the activity, not to this fragment.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    }
}
