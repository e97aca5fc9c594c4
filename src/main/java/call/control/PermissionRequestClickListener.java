/*
 * Click handler for a permission dialog button: it clears the activity's permissionDialog
 * reference, then requests through PermissionManager the permission it was built with.
 */
package call.control;

import android.view.View;


import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.call.CallActivity;

public class PermissionRequestClickListener implements View.OnClickListener {
    public final CallActivity activity;
    public final PermissionManager.PERMISSION permission;

    public PermissionRequestClickListener(CallActivity activity, PermissionManager.PERMISSION permission) {
        this.activity = activity;
        this.permission = permission;
    }

    @Override
    public void onClick(View v) {
        activity.permissionDialog = null;
        PermissionManager.requestPermission(activity, permission);
    }
}
