/*
 * Runnable that shows a one-button confirmation saying a save finished. Pressing its button clears
 * the activity's dialog25 field and finishes the activity.
 */
package chat.dialog;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.image.ShowPostedImageActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

/**
 * Shows the save completed dialog; closing it finishes the activity.
 */
public class SaveCompletedDialogTask implements Runnable{

    public final ShowPostedImageActivity activity;

    public SaveCompletedDialogTask(ShowPostedImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing is shown on an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        // A non-null dialog25 means a dialog is already open, so running this task again does not
        // stack a second one.
        if (activity.dialog25 != null) {
            return;
        }

        activity.dialog25 = CommonVariable.getInstance().showConfirmDialog(activity,
                R.string.show_posted_image_check_save_completed_title,
                R.string.show_posted_image_check_save_completed_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared before finish, so the guard above allows a new dialog if this
                        // task runs again.
                        activity.dialog25 = null;
                        activity.finish();
                    }
                });
        activity.dialog25.show();
    }
}
