package app.ui.maintab;

import android.content.DialogInterface;

/**
 * Cancel handler that dismisses the activity's current dialog and clears the reference to it.
 */
public class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final MainTabHolder owner;

    public DialogCancelListener(MainTabHolder owner) {
        this.owner = owner;
    }

    /**
     * This method will be invoked when the dialog is canceled.
     *
     * @param dialog The dialog that was canceled will be passed into the
     *               method.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Checked for null, because another listener may already have cleared currentDialog.
        if(owner.activity.currentDialog != null) {
            owner.activity.currentDialog.dismiss();
            owner.activity.currentDialog = null;
        }
    }
}
