/*
 * Firebase phone verification callbacks for the login activity. Automatic completion signs in with
 * the credential it is given. A sent code stores its verification ID, which
 * VerifyCodeClickListener later pairs with the typed code, and then switches to the code input
 * screen. On failure, an invalid-credentials error shows a single phone number error dialog. Any
 * other error changes LoginLogic to Twilio SMS and moves to the same code input screen.
 */
package app.login.listener;

import android.view.View;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import app.storage.Log;

public class PhoneVerificationCallbacks extends PhoneAuthProvider.OnVerificationStateChangedCallbacks {
    private final LoginActivity activity;

    public PhoneVerificationCallbacks(LoginActivity activity){
        this.activity = activity;
    }

    public void onVerificationCompleted(PhoneAuthCredential credential) {
        // Reached when verification completes without a typed code.
        if(Log.isEnabled())Log.log("LoginActivity", "onVerificationCompleted");

        // Signs in with the credential straight away, with no code input screen.
        LoginActivity.signInWithPhoneCredential(activity, credential);
    }

    public void onVerificationFailed(FirebaseException e) {
        if( Log.isEnabled() ){
            Log.debug("LoginActivity", "onVerificationFailed");
            e.printStackTrace();
        }

        // Only this exception type gets the error dialog; every other failure takes the Twilio
        // path below.
        if (e instanceof FirebaseAuthInvalidCredentialsException) {
            // MEMO 入力した電話番号が正しくない場合
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(activity.isFinishing()){
                        return;
                    }
                    // Another dialog is already in the slot, so this one is skipped.
                    if(activity.errorDialog != null){
                        return;
                    }

                    // The dialog goes in the errorDialog slot, and its button clears the slot so a
                    // later failure can show again.
                    activity.errorDialog = CommonVariable.getInstance().showConfirmDialog(activity.activityContext, R.string.login_phone_number_error, R.string.login_auth_failure_abstract, new View.OnClickListener() {
                        public void onClick(View v) {
                            activity.errorDialog = null;
                        }
                    });
                    activity.errorDialog.show();
                }
            });
            // Returns here, so a bad phone number never falls through to the Twilio send.
            return;
        }
        // Any other failure falls back to sending the code via Twilio
        activity.loginLogic3.smsType = LoginLogic.SMS.TWILIO;
        activity.loginLogic3.sendTwilioSms(activity.phoneNumber);
        // Unlike the dialog path, these calls are not wrapped in runOnUiThread.
        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.INPUT_SMS_VERIFY_CODE);
    }

    public void onCodeSent(String verificationId,
                           PhoneAuthProvider.ForceResendingToken token) {

        if(Log.isEnabled())Log.log("LoginActivity", "onCodeSent:" + verificationId);

        // Holds the verification ID that getCredential in VerifyCodeClickListener combines with
        // the typed code.
        activity.loginLogic3.lastSmsResponse = verificationId;
        activity.loginLogic3.notifyScreen(LoginLogic.SCREEN.INPUT_SMS_VERIFY_CODE);
    }
}
