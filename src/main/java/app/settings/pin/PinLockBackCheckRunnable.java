/*
 * Handles a back request on the PIN lock screen. It opens a two-button confirm dialog and stores
 * it in completeDialog, unless the activity is finishing or a dialog is already open. The first
 * button clears the field and finishes the activity. The second clears it and stays, so either
 * choice lets the prompt open again.
 */
package app.settings.pin;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class PinLockBackCheckRunnable implements Runnable {

    public final SettingPinLockActivity activity;

    public PinLockBackCheckRunnable(SettingPinLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Returning here keeps any dialog from being attached to an activity that is going away,
        // and leaves completeDialog untouched.
        if (activity.isFinishing()) {
            return;
        }

        // A non-null completeDialog means a dialog is already open; PinSaveClickListener uses the same
        // field.
        if (activity.completeDialog != null) {
            return;
        }

        activity.completeDialog = CommonVariable.getInstance().showTwoButtonDialog(
                activity,
                R.string.edit_profile_back_check_dialog_title,
                R.string.edit_profile_back_check_dialog_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is cleared before finish so nothing keeps pointing at the
                        // dismissed dialog.
                        activity.completeDialog = null;
                        activity.finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.completeDialog = null;
                    }
                }
        );
        activity.completeDialog.show();
    }
}
