/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth): the signed-in user of an IdpResponse.
 */
package com.firebase.ui.auth.data.model;

import java.io.Serializable;

public class User implements Serializable {

    private String phoneNumber;

    public User(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** The verified phone number, or null when the sign-in carried none. */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
