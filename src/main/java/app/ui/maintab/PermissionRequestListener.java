/*
 * Click handler that clears the activity's currentDialog and then asks PermissionManager to
 * request the one permission given at construction.
 */
package app.ui.maintab;

import android.view.View;


import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.MainTabActivity;

public class PermissionRequestListener implements View.OnClickListener {

    public final MainTabActivity activity;

    public final PermissionManager.PERMISSION permission;

    public PermissionRequestListener(MainTabActivity activity, PermissionManager.PERMISSION permission) {
        this.activity = activity;
        this.permission = permission;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Clearing currentDialog first leaves no dialog recorded on the activity once the request
        // starts; the dialog itself is not dismissed here.
        activity.currentDialog = null;
        PermissionManager.requestPermission(activity, permission);
    }
}
