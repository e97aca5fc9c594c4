/*
 * Drives the transfer-user display from timer events for one fixed user. Start and end both call
 * showTransferUser, while pause calls setTransferUser with true. view is read on each event, so an
 * event arriving after view is cleared does nothing.
 */
package app.welvorix.callback;

import app.model.TimerListener;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.ShowTransferUserLogic;

public class ShowTransferUserCallback implements TimerListener {
    public final ShowTransferUserLogic logic;
    public final UserData user;

    public ShowTransferUserCallback(ShowTransferUserLogic logic, UserData user) {
        this.logic = logic;
        this.user = user;
    }

    @Override
    public void onStart() {
        if (this.logic.view != null) {
            this.logic.view.showTransferUser(this.user);
        }
    }

    @Override
    public void onPause() {
        if (this.logic.view != null) {
            this.logic.view.setTransferUser(this.user, true);
        }
    }

    @Override
    public void onEnd() {
        if (this.logic.view != null) {
            this.logic.view.showTransferUser(this.user);
        }
    }
}
