/*
 * Runs a back-navigation check on the GCM settings screen. It first calls dismissWaiting, then
 * opens a two-button confirm dialog and stores it in dialog15, unless the activity is finishing or
 * dialog15 already holds a dialog. The first button clears dialog15 and finishes the activity. The
 * second only clears dialog15, so a later run can open the prompt again.
 */
package app.gcm.listener;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting.SettingGcmActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class GcmBackCheckRunnable implements Runnable {

    public final SettingGcmActivity activity;

    public GcmBackCheckRunnable(SettingGcmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // This call comes before both early returns, so it runs on every call, even when no dialog
        // opens.
        SettingGcmActivity.dismissWaiting(activity);
        if (activity.isFinishing()) return;
        if (activity.dialog15 != null) return;

        activity.dialog15 = CommonVariable.getInstance().showTwoButtonDialog(
                activity,
                R.string.edit_profile_back_check_dialog_title,
                R.string.edit_profile_back_check_dialog_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dialog15 = null;
                        activity.finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dialog15 = null;
                    }
                });
        activity.dialog15.show();
    }
}
