/*
 * Handles the PIN save button after hiding the keyboard. With the lock off, it saves through
 * pinValidator with an empty PIN. With matching entries, it saves the entered PIN. Otherwise it
 * clears both entries and shows an error dialog.
 */
package app.settings.pin;

import android.view.View;
import android.widget.EditText;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

import app.analytics.EventLogger;

public class PinSaveClickListener implements View.OnClickListener {

    public final SettingPinLockActivity activity;
    public final EditText pinInput;
    public final EditText confirmInput;

    public PinSaveClickListener(SettingPinLockActivity activity, EditText pinInput, EditText confirmInput) {
        this.activity = activity;
        this.pinInput = pinInput;
        this.confirmInput = confirmInput;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
        // When the lock is off the typed entries are ignored, even if they differ; savePin
        // receives false and "".
        if (!activity.pinLockEnabled) {
            activity.pinValidator.savePin(activity.pinLockEnabled, "");
        } else if (activity.password.equals(activity.confirmPassword)) {
            activity.pinValidator.savePin(activity.pinLockEnabled, activity.password);
        } else {
            // Both the stored strings and the two fields are reset, so the PIN must be typed twice
            // again.
            activity.password = "";
            activity.confirmPassword = "";
            pinInput.setText("");
            confirmInput.setText(activity.confirmPassword);
            // The error dialog is shown only when no other completeDialog is open and the activity is
            // still live.
            if (activity.completeDialog == null && !activity.isFinishing()) {
                activity.completeDialog = CommonVariable.getInstance().showConfirmDialog(
                        activity,
                        R.string.setting_pin_lock_error_title,
                        R.string.setting_pin_lock_error_message,
                        new PinErrorDismissClickListener(activity)
                );
                activity.completeDialog.show();
            }
        }
        // The event is logged after every branch, including a mismatch where nothing was saved.
        EventLogger.logEvent(FACustomEvent.SAVE_PIN);
    }
}
