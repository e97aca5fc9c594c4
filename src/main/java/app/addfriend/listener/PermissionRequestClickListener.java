/*
 * A click listener bound at construction to one activity and one permission, which starts the
 * request for that permission through PermissionManager.
 */
package app.addfriend.listener;

import android.view.View;

import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.AddFriendActivity;

/**
 * Clears dialog6 first, so the guard that checks for an open dialog allows a new one after the
 * permission request.
 */
public class PermissionRequestClickListener implements View.OnClickListener {
    public final AddFriendActivity activity;
    /**
     * Fixed for the listener's lifetime, so each permission button needs its own listener
     * instance.
     */
    public final PermissionManager.PERMISSION permission;

    public PermissionRequestClickListener(AddFriendActivity activity, PermissionManager.PERMISSION permission) {
        this.activity = activity;
        this.permission = permission;
    }

    @Override
    public void onClick(View v) {
        activity.dialog6 = null;
        PermissionManager.requestPermission(activity, permission);
    }
}
