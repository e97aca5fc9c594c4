/*
 * Span click handler that refreshes the login screen and opens the welcome screen, but only for
 * the first span.
 */
package app.login.listener;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.ui.common.SpanClickListener;

public class WelcomeResultListener implements SpanClickListener {
    private final LoginActivity activity;

    public WelcomeResultListener(LoginActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSpanClicked(int spanIndex) {
        // Index 0 is the only one that reacts; a tap on span 1 or any later span does nothing, not
        // even the refresh.
        if (spanIndex == 0) {
            LoginActivity.refreshLoginScreenOnResult(activity);
            activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.WELCOME);
        }
    }
}
