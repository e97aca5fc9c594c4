/*
 * Retries verification for activity.phoneNumber according to the login logic's SMS auth mode,
 * always passing false as the last argument.
 */
package app.login.listener;

import com.veldevo.welvorix.android.task.login.LoginActivity;

public class SmsTypeRunnable implements Runnable {
    public final SmsAuthFailureListener owner;

    public SmsTypeRunnable(SmsAuthFailureListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int ordinal = owner.activity.loginLogic3.smsAuthMode.ordinal();

        // Mode ordinal 0 calls requestPhoneVerification and ordinal 1 calls requestPhoneAuth; any
        // other ordinal requests nothing. Reordering the enum's constants changes which branch
        // runs.
        switch (ordinal) {
            case 0: {
                LoginActivity activity = owner.activity;

                LoginActivity.requestPhoneVerification(
                        activity,
                        activity.phoneNumber,
                        false
                );
                break;
            }
            case 1: {
                LoginActivity activity = owner.activity;

                LoginActivity.requestPhoneAuth(
                        activity,
                        activity.phoneNumber,
                        false
                );
                break;
            }
        }
    }
}
