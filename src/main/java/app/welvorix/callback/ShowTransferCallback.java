/*
 * Timer callbacks that drive the transfer-user view: onPause selects the stored user, while
 * onStart and onEnd both cancel the transfer. Each reads the logic's current view and does nothing
 * if it is null.
 */
package app.welvorix.callback;

import app.callback.TransferUserListener;
import app.model.TimerListener;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.ShowTransferUserLogic;

public class ShowTransferCallback implements TimerListener {

    public final ShowTransferUserLogic logic;
    public final UserData user;

    public ShowTransferCallback(ShowTransferUserLogic logic, UserData user) {
        this.logic = logic;
        this.user = user;
    }

    @Override
    public void onStart() {
        TransferUserListener view = logic.view;
        if (view != null) {
            view.onTransferCancel();
        }
    }

    @Override
    public void onPause() {
        TransferUserListener view = logic.view;
        if (view != null) {
            // The user given at construction is passed, not one looked up when the event fires.
            view.onTransferSelect(user);
        }
    }

    @Override
    public void onEnd() {
        TransferUserListener view = logic.view;
        if (view != null) {
            view.onTransferCancel();
        }
    }
}
