/*
 * Click handler that clears the activity's errorDialog slot and then asks PermissionManager to
 * request the permission given to the constructor.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.login.LoginActivity;



public class PermissionRequestClickListener implements View.OnClickListener{
    private final LoginActivity activity;
    private final PermissionManager.PERMISSION permission;

    public PermissionRequestClickListener(LoginActivity activity, PermissionManager.PERMISSION permission){
        this.activity = activity;
        this.permission = permission;
    }

    public void onClick(View v) {
        // Cleared first, so a dialog shown in response to the permission request is not blocked by
        // the slot.
        activity.errorDialog = null;
        PermissionManager.requestPermission(activity, permission);
    }
}
