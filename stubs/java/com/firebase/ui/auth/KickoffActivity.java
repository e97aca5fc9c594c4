/*
 * Stand-in for FirebaseUI Auth's sign-in screen (com.firebase.ui.auth): asks for a phone number,
 * has the Firebase Authentication stand-in send the code, signs in with the code and returns an
 * IdpResponse with the verified number (RESULT_OK), or RESULT_CANCELED when left.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.firebase.ui.auth.data.model.User;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class KickoffActivity extends Activity {

    static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    static final String PHONE_PROVIDER = "phone";

    EditText phoneEdit;
    EditText codeEdit;
    String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        phoneEdit = new EditText(this);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        Button sendButton = new Button(this);
        sendButton.setText(android.R.string.ok);
        codeEdit = new EditText(this);
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.setEnabled(false);
        Button verifyButton = new Button(this);
        verifyButton.setText(android.R.string.ok);
        verifyButton.setEnabled(false);
        layout.addView(phoneEdit);
        layout.addView(sendButton);
        layout.addView(codeEdit);
        layout.addView(verifyButton);
        setContentView(layout);

        sendButton.setOnClickListener(v -> {
            // Only spaces and hyphens are removed, and the number is sent on as typed. The
            // library's screen has a country code picker and checks the number first.
            String number = phoneEdit.getText().toString().replaceAll("[\\s-]", "");
            PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, this,
                    new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                        @Override
                        public void onVerificationCompleted(PhoneAuthCredential credential) {
                            signIn(credential);
                        }

                        @Override
                        public void onVerificationFailed(FirebaseException e) {
                            Toast.makeText(KickoffActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                            verificationId = id;
                            codeEdit.setEnabled(true);
                            verifyButton.setEnabled(true);
                        }
                    });
        });
        verifyButton.setOnClickListener(v ->
                signIn(PhoneAuthProvider.getCredential(verificationId, codeEdit.getText().toString())));
    }

    void signIn(PhoneAuthCredential credential) {
        Task<AuthResult> task = FirebaseAuth.getInstance().signInWithCredential(credential);
        if (!task.isSuccessful()) {
            Toast.makeText(this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        IdpResponse response = new IdpResponse(new User(task.getResult().getUser().getPhoneNumber()));
        setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_IDP_RESPONSE, response));
        finish();
    }
}
