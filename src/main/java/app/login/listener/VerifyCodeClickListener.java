/*
 * Click handler for the SMS code screen. It reads the typed code and checks it in one of two ways,
 * chosen by LoginLogic's smsType. For Firebase it builds a credential from the stored verification
 * ID and signs in, with SignInCompleteListener handling the result. For Twilio it posts the code
 * to the verify endpoint, and SmsAuthHandler gets the reply.
 */
package app.login.listener;

import android.view.View;
import android.widget.EditText;

import app.welvorix.callback.SmsAuthHandler;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeClickListener implements View.OnClickListener {
    private final LoginActivity activity;

    public VerifyCodeClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // The refresh runs before the code is read, on every tap, including the taps that return
        // early.
        LoginActivity.refreshLoginScreenOnFailure(activity);
        EditText passwordField = (EditText) activity.findViewById(R.id.login_sms_password);
        String password = passwordField.getText().toString();

        // smsType is set by PhoneVerificationCallbacks or ResendCodeClickListener; any other value
        // matches no case and nothing is sent.
        switch (activity.loginLogic3.smsType)
        {
            case FIREBASEPHONEAUTH:
                PhoneAuthCredential credential = getCredential(password);
                if (credential == null)
                {
                    // An empty code returns before any network call, and the user sees no message.
                    return;
                }
                // トークンが提示されたときに、ユーザをサインインする
                signInWithPhoneAuthCredential(credential);
                break;
            case TWILIO:
                LoginLogic logic = activity.loginLogic3;
                SmsAuthFailureListener resultListener = new SmsAuthFailureListener(activity);
                // SmsAuthHandler gets LoginLogic and the failure listener, so a failed check can
                // be reported back to the activity.
                PostRequest request = RequestFactory.createPostRequest(new SmsAuthHandler(logic, resultListener));
                JSONObject object = new JSONObject();
                try {
                    // The to_number key carries logic.smsVerifyCode, and the content key carries
                    // the typed code.
                    object.put("to_number", logic.smsVerifyCode);
                    object.put("content", password);
                } catch (JSONException e) {
                    // A JSON error is rethrown unchecked, so no request is sent.
                    throw new RuntimeException(e);
                }
                ((AsyncPostRequest) request).execute(ApiEndpoints.VERIFY_SMS, object.toString());
                break;
        }
    }

    private PhoneAuthCredential getCredential(String authCode)
    {
        // Returns null for null or empty text, so the caller can stop before calling
        // PhoneAuthProvider.
        if (authCode == null || authCode.isEmpty())
        {
            return null;
        }
        // lastSmsResponse is the verification ID that PhoneVerificationCallbacks.onCodeSent
        // stored.
        return PhoneAuthProvider.getCredential(activity.loginLogic3.lastSmsResponse, authCode);
    }

    private void signInWithPhoneAuthCredential(final PhoneAuthCredential credential) {
        // Passing the activity to addOnCompleteListener scopes the callback to the activity's
        // lifecycle.
        FirebaseAuth
                .getInstance()
                .signInWithCredential(credential)
                .addOnCompleteListener(activity, new SignInCompleteListener(activity));
    }
}
