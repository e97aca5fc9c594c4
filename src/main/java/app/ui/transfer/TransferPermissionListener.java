/*
 * Click listener that clears the activity's dialog field and then asks PermissionManager for the
 * stored permission on behalf of that activity.
 */
package app.ui.transfer;

import android.view.View;

import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.transfer.TransferUsersActivity;

/**
 * OK button of the permission explanation on the transfer users screen: the dialog is forgotten
 * and the permission requested; the answer comes to the activity's onRequestPermissionsResult.
 */
public class TransferPermissionListener implements View.OnClickListener {
    public final TransferUsersActivity activity;
    public final PermissionManager.PERMISSION permission;

    public TransferPermissionListener(TransferUsersActivity activity, PermissionManager.PERMISSION permission) {
        this.activity = activity;
        this.permission = permission;
    }

    @Override
    public void onClick(View v) {
        // Only the activity's reference to the explanation dialog is dropped; this listener does
        // not dismiss the dialog itself.
        activity.dialog = null;
        PermissionManager.requestPermission(activity, permission);
    }
}
