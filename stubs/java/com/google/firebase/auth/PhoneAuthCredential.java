/*
 * Stand-in for Firebase Authentication's phone credential (see FirebaseAuth): a verification id
 * with the SMS code typed for it.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
