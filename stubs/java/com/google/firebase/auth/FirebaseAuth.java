/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here): phone
 * sign-in without Google's servers. A credential signs in when its code is the one that
 * PhoneAuthProvider issued for its verification id; the signed-in user is kept for the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    String languageCode;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The verification SMS is written in the device's language. */
    public void useAppLanguage() {
        languageCode = Locale.getDefault().getLanguage();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The user id is derived from the phone number, so the same number always gets the same id.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.getInstance().redeem(credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
        }
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        FirebaseUser user = new FirebaseUser(uid, phoneNumber);
        synchronized (this) {
            currentUser = user;
        }
        // The Task is already complete when returned, whereas Firebase completes it after its
        // servers answer. Firebase also keeps the signed-in user across app restarts; this stub
        // does not.
        return Tasks.forResult(new AuthResult(user));
    }
}
