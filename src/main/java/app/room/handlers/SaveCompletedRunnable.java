/*
 * Runnable that, unless the activity is finishing, replaces the activity's current dialog with a
 * confirmation that saving has completed. The dialog's button only dismisses it.
 */
package app.room.handlers;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class SaveCompletedRunnable implements Runnable {

    public final RoomActivity activity;

    public SaveCompletedRunnable(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing())
            return;

        // Any open dialog is dismissed first, so currentDialog tracks just the new one.
        activity.dismissCurrentDialog();
        activity.currentDialog = CommonVariable.getInstance().showConfirmDialog(this.activity, R.string.show_posted_image_check_save_completed_title, R.string.show_posted_image_check_save_completed_message, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.dismissCurrentDialog();
            }
        });
        activity.currentDialog.show();
    }
}
