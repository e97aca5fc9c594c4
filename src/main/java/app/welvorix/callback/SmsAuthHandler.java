/*
 * Reads an SMS password check reply as a plain integer. A value of 0 posts an SmsTypeRunnable to
 * the listener activity's UI thread, while any other value or a transport failure calls
 * onSmsAuthFailure. The listener is stored as SignalT but is always cast to
 * SmsAuthFailureListener, so callers must pass that type. The LoginLogic argument is not kept.
 */
package app.welvorix.callback;

import app.model.SignalT;
import app.net.ResultCallback;
import app.storage.Log;
import app.login.listener.SmsAuthFailureListener;
import app.login.listener.SmsTypeRunnable;

import com.veldevo.welvorix.core.logic.LoginLogic;

/** SMSによるパスワードチェックの結果を処理する */
public class SmsAuthHandler implements ResultCallback {
    public final SignalT listener;
    public SmsAuthHandler(LoginLogic loginLogic, SignalT listener) {
        this.listener = listener;
    }
    @Override
    public void onSuccess(String rsp) throws Exception {
        // A null or non-numeric reply makes parseInt throw NumberFormatException out of onSuccess,
        // and no failure callback runs.
        int flag = Integer.parseInt(rsp);
        if (flag == 0) {
            if (Log.isEnabled()) Log.warn("LoginLogic", "SMS Password Check Success.");
            SmsAuthFailureListener listener1 = (SmsAuthFailureListener) listener;
            if (Log.isEnabled()) Log.log("LoginActivity", "onSMSAuthSuccess");
            // Success work is posted to the UI thread, while the failure branches call back on
            // whichever thread delivered the reply.
            listener1.activity.runOnUiThread(new SmsTypeRunnable(listener1));
        } else {
            if (Log.isEnabled()) Log.error("LoginLogic", "SMS Password Check Fail." + flag);
            SmsAuthFailureListener listener1 = (SmsAuthFailureListener) listener;
            listener1.onSmsAuthFailure();
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        SmsAuthFailureListener listener1 = (SmsAuthFailureListener) listener;
        listener1.onSmsAuthFailure();
    }
}
