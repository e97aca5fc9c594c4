package app.ui.maintab;

import android.view.View;

/**
 * Click handler that only drops the activity's dialog reference. It does not dismiss anything
 * itself.
 */
public class DialogDismissListener implements View.OnClickListener {

    public final MainTabHolder owner;

    public DialogDismissListener(MainTabHolder owner) {
        this.owner = owner;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        owner.activity.currentDialog = null;
    }
}
