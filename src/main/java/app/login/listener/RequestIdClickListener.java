/*
 * Click handler that fills the activity's phoneNumber with the current millisecond clock value and
 * then moves to the registration user info screen.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.util.AppUtils;

public class RequestIdClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    public RequestIdClickListener(LoginActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Appends the millisecond count to an empty start, so a clock value of 123456 gives the
        // text "123456".
        activity.phoneNumber = AppUtils.newBuilderWith("").append(System.currentTimeMillis()).toString();
        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.REGIST_USER_INFO);
    }
}
