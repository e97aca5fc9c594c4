/*
 * Switches the login screen to the FAQ when span index 0 of the clickable text is tapped; any
 * other span index does nothing.
 */
package app.login.listener;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.ui.common.SpanClickListener;

public class FaqSelectListener implements SpanClickListener {
    public final LoginActivity activity;

    public FaqSelectListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSpanClicked(int ds) {
        if (ds == 0) {
            activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.FAQ);
        }
    }
}
