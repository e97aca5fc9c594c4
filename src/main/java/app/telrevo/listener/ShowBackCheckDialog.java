/*
 * Runnable that asks the user, through a two-button dialog, whether to leave the TelreVo settings
 * screen. The first listener finishes the activity. The second only drops the dialog reference, so
 * the user stays on the screen.
 */
package app.telrevo.listener;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class ShowBackCheckDialog implements Runnable {
    private final TelreVoSettingActivity activity;

    public ShowBackCheckDialog(TelreVoSettingActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // The run is skipped while the activity is finishing or already holds dialog14, so
        // repeated runs do not stack a second prompt.
        if (!this.activity.isFinishing() && this.activity.dialog14 == null) {
            activity.dialog14 = CommonVariable.getInstance().showTwoButtonDialog(this.activity, R.string.edit_profile_back_check_dialog_title, R.string.edit_profile_back_check_dialog_message, new View.OnClickListener() {
                public void onClick(View v) {
                    // Both listeners null dialog14, so the guard above lets a later run show the
                    // prompt again.
                    activity.dialog14 = null;
                    activity.finish();
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    activity.dialog14 = null;
                }
            });
            activity.dialog14.show();
        }
    }
}
