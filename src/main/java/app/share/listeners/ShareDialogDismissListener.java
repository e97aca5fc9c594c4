/*
 * Dialog button handler that only clears the activity's dialog reference, so code that checks for
 * a null dialog can show a new one.
 */
package app.share.listeners;

import android.content.DialogInterface;

import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;

public class ShareDialogDismissListener implements DialogInterface.OnClickListener {


    public final ShareActivity activity;

    public ShareDialogDismissListener(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialog = null;
    }
}
