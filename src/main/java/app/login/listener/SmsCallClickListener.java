/*
 * Offers a phone call instead of an SMS for the verification code. A click disables the send and
 * resend buttons and asks for confirmation in a two-button dialog. OK posts the phone number, the
 * stored verification key and the user's locale to the call-me endpoint through LoginCallHandler,
 * while Cancel re-enables the buttons. Runnables handling the outcome reach this listener's
 * buttons and info view through NetworkErrorCallback.getOwner. The shared activity.errorDialog
 * field marks a dialog as open, and each dialog's button clears it.
 */
package app.login.listener;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.welvorix.callback.LoginCallHandler;
import app.model.CallMeListener;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.LoginLogic;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCallClickListener implements View.OnClickListener {

    public final LoginActivity activity;

    public final Button sendButton;

    public final Button resendButton;

    public final TextView infoView;

    public SmsCallClickListener(LoginActivity activity, Button sendNumberButton, Button resendButton, TextView infoView) {
        this.activity = activity;
        sendButton = sendNumberButton;
        this.resendButton = resendButton;
        this.infoView = infoView;
    }

    public void onClick(View v) {
        LoginActivity.refreshLoginScreenOnBack(activity);
        
        // Both buttons are disabled before the dialog opens; the result runnables and Cancel turn
        // them back on.
        sendButton.setEnabled(false);
        resendButton.setEnabled(false);
        if (activity.isFinishing()) {
            return;
        }
        if (activity.errorDialog != null) {
            return;
        }

        // Storing the dialog in errorDialog makes other handlers that check the field skip their
        // own dialogs while this one is open.
        activity.errorDialog = CommonVariable.getInstance().showTwoButtonDialog(activity, R.string.login_sms_call_title, R.string.login_sms_call_message,
                new SmsCallOkClickListener(),
                new SmsCallCancelClickListener()
        );
        activity.errorDialog.show();
    }

    private class NetworkErrorRunnable implements Runnable {
        @Override
        public void run() {
            // Shown after the request threw; the buttons are re-enabled together with the dialog,
            // without waiting for OK.
            activity.errorDialog = CommonVariable.getInstance().showConfirmDialog(activity, R.string.connection_error_dialog_title, R.string.network_error,
                    new NetworkErrorOkListener()
            );
            activity.errorDialog.show();
            
            sendButton.setEnabled(true);
            resendButton.setEnabled(true);
        }
    }

    private class NetworkErrorOkListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.errorDialog = null;
        }
    }

    private class SmsCallOkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // This tap closes the confirmation dialog, so the guard field is cleared before the
            // request starts.
            activity.errorDialog = null;
            LoginLogic login = activity.loginLogic3;
            // Replaces the FIREBASEPHONEAUTH value that PhoneVerifyClickListener sets with the
            // value for this call path.
            login.smsType = LoginLogic.SMS.TWILIO;
            String phoneNumber = activity.phoneNumber;
            CallMeListener callback = new NetworkErrorCallback();
            PostRequest request = RequestFactory.createPostRequest(new LoginCallHandler(login, callback));
            if (Log.isEnabled()) {
                Log.info("LoginLogic",
                        AppUtils.newBuilderWith("Call me Locale = ").append(MainUserData.getInstance().locale.getCode()).toString());
            }
            JSONObject object = new JSONObject();
            try {
                // Example body: {"number": "+819012345678", "key": smsVerifyCode, "locale": the
                // locale code}; the number is the activity.phoneNumber that
                // PhoneVerifyClickListener fills.
                object.put("number", phoneNumber);
                object.put("key", login.smsVerifyCode);
                object.put("locale", MainUserData.getInstance().locale.getCode());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            ImageRequest endpoint = ApiEndpoints.CALL_ME;
            String body = object.toString();
            ((AsyncPostRequest) request).execute(endpoint, body);
        }
    }

    private class SmsCallCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Cancel only closes the prompt and re-enables the buttons; no request is sent.
            activity.errorDialog = null;
            
            sendButton.setEnabled(true);
            resendButton.setEnabled(true);
        }
    }

    /**
     * Receives the call-me result: a placed call restarts the countdown, a refused code shows the
     * code error, a failed request the network error.
     */
    class NetworkErrorCallback implements CallMeListener {
        // Gives the runnables posted for this request access to the enclosing listener.
        SmsCallClickListener getOwner() {
            return SmsCallClickListener.this;
        }

        @Override
        public void onCallSuccess() {
            // A placed call is treated like a sent SMS: SmsSendRunnable stamps the send time and
            // restarts the resend countdown.
            activity.runOnUiThread(new SmsSendRunnable(this));
        }

        @Override
        public void onCallFailure() {
            activity.runOnUiThread(new ResetButtonsRunnable(this));
        }

        @Override
        public void onCallThrowable() {
            if (Log.isEnabled()) {
                Log.log("LoginActivity", "onCallThrowable");
            }

            // Only a generic network error dialog is shown; no detail of the failure is passed to
            // it.
            activity.runOnUiThread(new NetworkErrorRunnable());
            
        }
    }
}
