/*
 * Asks for confirmation before leaving the profile edit screen, unless the activity is finishing
 * or already shows a dialog. The activity's dialog field doubles as a guard: it is set when the
 * dialog is created and cleared by either button. Repeated back presses therefore never stack
 * dialogs.
 */
package ui.profile.edit;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.profile.EditProfileActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * Asks whether to leave the profile screen without saving the changes.
 */
public class EditProfileBackRunnable implements Runnable {

    public final EditProfileActivity activity;

    public EditProfileBackRunnable(EditProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A finishing activity must not open a new dialog.
        if (activity.isFinishing()) {
            return;
        }
        // A non-null dialog means another dialog is already open.
        if (activity.dialog != null) {
            return;
        }

        activity.dialog = CommonVariable.getInstance().showTwoButtonDialog(
                activity,
                R.string.edit_profile_back_check_dialog_title,
                R.string.edit_profile_back_check_dialog_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is cleared before finish so no stale reference keeps blocking.
                        activity.dialog = null;
                        activity.finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the field on cancel lets the next back press ask again.
                        activity.dialog = null;
                    }
                });
        // The returned dialog is stored before show, so a second run during display sees it and
        // returns early.
        activity.dialog.show();
    }
}
