/*
 * Stand-in for Firebase Authentication's error for a malformed phone number or a wrong SMS code
 * (see FirebaseAuth).
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * This stub extends FirebaseException directly and has no error code, unlike Firebase's class,
 * which extends FirebaseAuthException.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
