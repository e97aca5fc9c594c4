/*
 * Runs on the UI thread after a call-me request succeeds: it records the current time as the last
 * SMS send and starts the activity's resend countdown on the listener's info view and both
 * buttons.
 */
package app.login.listener;

public class SmsSendRunnable implements Runnable {
    public final SmsCallClickListener.NetworkErrorCallback parent;

    public SmsSendRunnable(SmsCallClickListener.NetworkErrorCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.getOwner().activity.lastSmsSentTime = System.currentTimeMillis();
        SmsCallClickListener owner = parent.getOwner();

        owner.activity.startResendCountdown(
                owner.infoView,
                owner.sendButton,
                owner.resendButton
        );
    }
}
