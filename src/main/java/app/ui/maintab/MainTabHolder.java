package app.ui.maintab;

import app.friend.invite.dialog.FileListener;

import com.veldevo.welvorix.android.task.main.MainTabActivity;

/**
 * Gives the listeners access to the activity, so they can reach currentDialog and startActivity.
 */
public class MainTabHolder implements FileListener {

    public final MainTabActivity activity;

    public MainTabHolder(MainTabActivity activity) {
        this.activity = activity;
    }

}
