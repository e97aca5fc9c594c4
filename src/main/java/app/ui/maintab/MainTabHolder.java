package app.ui.maintab;

import app.friend.invite.dialog.FileListener;

import com.veldevo.welvorix.android.task.main.MainTabActivity;

import java.util.ArrayList;

/**
 * Gives the listeners access to the activity, so they can reach currentDialog and startActivity.
 */
public class MainTabHolder implements FileListener {

    public final MainTabActivity activity;

    public MainTabHolder(MainTabActivity activity) {
        this.activity = activity;
    }

    /**
     * The invite link request failed: the confirm dialog's hold on currentDialog ends and the
     * connection error is shown.
     */
    @Override
    public void showConnectErrorDialog() {
        activity.currentDialog = null;
        activity.showConnectionError();
    }

    /**
     * The invite link is there: the contact's numbers are listed with the invite message.
     */
    @Override
    public void showFriendInviteDialog(ArrayList friends, String message) {
        activity.currentDialog = null;
        activity.showSmsNumberDialog(friends, message);
    }

    @Override
    public void onRequestCanceled() {
        activity.currentDialog = null;
    }
}
