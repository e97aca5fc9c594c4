package app.friend.invite.dialog;

import java.util.ArrayList;

/**
 * The screen that hosts the SMS invite: it is told how the invite link request ended.
 */
public interface FileListener {

    void showConnectErrorDialog();

    void showFriendInviteDialog(ArrayList friends, String message);

    void onRequestCanceled();
}
