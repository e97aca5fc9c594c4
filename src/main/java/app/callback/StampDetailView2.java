/*
 * The screen shows the friends list and answers whether a friend id is hidden. It shows progress,
 * the confirm and completion dialogs, and the errors for no selection or no friend, or it opens
 * the coin charge screen.
 */
package app.callback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import java.util.ArrayList;

/**
 * A screen that picks friends for a stamp: the stamp gift screen, and the contact chooser that
 * lists the same friends.
 */
public interface StampDetailView2 {

    void finishScreen();

    void showProgress();

    void showError(StampDetailLogic.ERROR_TYPE error);

    void showRegistConfirm();

    void showRegistCompleteDialog();

    void showFriends(ArrayList<UserData> friends);

    boolean isFriendHidden(long friendId);

    void showNotSelectedError();

    void showNoFriendError();

    void openCoinCharge();
}
