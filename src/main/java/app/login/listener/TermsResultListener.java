/*
 * Span click handler that refreshes the login screen and then opens the terms of use and privacy
 * policy screen.
 */
package app.login.listener;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.ui.common.SpanClickListener;

public class TermsResultListener implements SpanClickListener {
    private final LoginActivity activity;

    public TermsResultListener(LoginActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSpanClicked(int spanIndex) {
        // The span index is ignored, so a tap on any span opens the same screen.
        LoginActivity.refreshLoginScreenOnTimeout(activity);
        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.TERMS_OF_USE_AND_PRIVACY_POLICY);
    }
}
