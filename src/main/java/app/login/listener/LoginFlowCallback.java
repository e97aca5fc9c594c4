/*
 * Handles the open, open-with-ID and close events for the login activity, and moves all of its
 * work onto the UI thread. An ID result sets the login IDs and moves the screen to user info
 * input. An open with no ID moves to the phone number error screen. A close shows one network
 * error dialog, using the activity's errorDialog field as a single slot that blocks a second
 * dialog until it is cleared.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.model.OpenListener;

public class LoginFlowCallback implements OpenListener {
    private final LoginActivity activity;

    public LoginFlowCallback(LoginActivity activity){
        this.activity = activity;
    }

    @Override
    public void onOpenWith(final String id){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Sets registLoginId and loginId to the same ID, so the registration fields and
                // the login fields both start from it.
                activity.registLoginId = activity.loginId = id;
                // This already runs on the UI thread, and runOnUiThread then runs the action at
                // once, so the screen changes only after both IDs are set.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.LOGIN_INPUT_USER_INFO);
                    }
                });
            }
        });
    }
    @Override
    public void onClose() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(activity.isFinishing())return;
                // A dialog that is still in the slot means one is on screen, so a second close
                // event is ignored until the button clears the slot.
                if(activity.errorDialog != null) return;
                activity.errorDialog = CommonVariable.getInstance().showConfirmDialog(activity, R.string.connection_error_dialog_title, R.string.network_error, new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.errorDialog = null;
                    }
                });
                activity.errorDialog.show();
            }
        });
    }

    @Override
    public void onOpen() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Skips the screen change while the activity is finishing, as onClose does.
                if(activity.isFinishing())return;
                activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.ERROR_PHONE_NUMBER);
            }
        });
    }
}
