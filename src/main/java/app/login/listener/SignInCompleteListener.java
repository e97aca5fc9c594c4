/*
 * Completion handler for Firebase credential sign-in. It does nothing once the activity is
 * finishing. On success it passes the signed-in user's phone number to the login or registration
 * request, depending on LoginLogic's SMS auth mode. On failure it shows the SMS code error dialog.
 */
package app.login.listener;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;

import app.storage.Log;

public class SignInCompleteListener implements OnCompleteListener<AuthResult> {

    private final LoginActivity activity;

    public SignInCompleteListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<AuthResult> task) {
        // Checked first, so neither the success path nor the failure path touches a closing
        // activity.
        if (activity.isFinishing()) return;
        if (task.isSuccessful()) {
            FirebaseUser user = task.getResult().getUser();
            // Modes other than LOGIN and REGIST match no case, and then nothing happens after a
            // successful sign-in.
            switch (activity.loginLogic3.smsAuthMode) {
                case LOGIN:
                    // Sign in success, update UI with the signed-in user's information
                    if(Log.isEnabled())Log.log("LoginActivity", "signInWithCredential:success");
                    // The mode comes from SmsLoginClickListener, and the phone number comes from
                    // the Firebase user rather than from the typed text.
                    LoginActivity.requestPhoneAuth(activity, user.getPhoneNumber(), true);
                    break;
                case REGIST:
                    // The mode comes from RegistModeClickListener, and the same phone number goes
                    // to the verification request.
                    LoginActivity.requestPhoneVerification(activity, user.getPhoneNumber(), true);
                    break;
            }
        } else {
            // Sign in failed, display a message and update the UI
            if(Log.isEnabled())Log.debug("LoginActivity", "signInWithCredential:failure");
            LoginActivity.showSmsCodeErrorDialog(activity);
        }
    }
}
