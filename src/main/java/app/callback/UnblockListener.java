/*
 * Users arrive as a list of UserData. Each unblock step names its user, while the failure, error
 * and refresh calls carry no user.
 */
package app.callback;

import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;

/**
 * The screen that lists blocked users and unblocks them.
 */
public interface UnblockListener {

    void showUsers(ArrayList<UserData> users);

    /** The unblock button of a user's row was tapped. */
    void onUnblockClicked(UserData user);

    /** The server has unblocked the user. */
    void onUnblock(UserData user);

    void onUnblockFailed();

    void onUnblockError();

    void onRefresh();
}
