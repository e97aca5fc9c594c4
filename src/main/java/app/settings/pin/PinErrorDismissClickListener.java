package app.settings.pin;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;

public class PinErrorDismissClickListener implements View.OnClickListener {

    public final SettingPinLockActivity activity;

    public PinErrorDismissClickListener(SettingPinLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Clearing completeDialog lets later dialogs that check this field open again.
        activity.completeDialog = null;
    }
}
