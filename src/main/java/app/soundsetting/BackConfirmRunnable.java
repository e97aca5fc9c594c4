/*
 * Dismisses the sound setting's progress dialog and then, unless the activity is finishing or a
 * confirmation is already up, shows a two-button dialog kept in the activity's dialog18. The first
 * button finishes the activity and the second only closes the dialog; both clear dialog18 so the
 * question can be shown again later.
 */
package app.soundsetting;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * Dismisses the progress dialog, then asks whether to leave the sound setting without saving.
 */
public class BackConfirmRunnable implements Runnable {

    public final SoundSettingActivity activity;

    public BackConfirmRunnable(SoundSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SoundSettingActivity.dismissDialog(activity);
        // Dismissing comes first, so the progress dialog closes even when no confirmation follows.
        if (activity.isFinishing()) return;
        // A non-null dialog18 means a dialog is already open.
        if (activity.dialog18 != null) return;

        activity.dialog18 = CommonVariable.getInstance().showTwoButtonDialog(
                activity,
                R.string.edit_profile_back_check_dialog_title,
                R.string.edit_profile_back_check_dialog_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dialog18 = null;
                        activity.finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dialog18 = null;
                    }
                });
        activity.dialog18.show();
    }
}
