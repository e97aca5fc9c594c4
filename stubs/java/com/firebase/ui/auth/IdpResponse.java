/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth): the sign-in result that the sign-in screen
 * puts into its result Intent, read back with fromResultIntent. The sign-in screen stand-in
 * (KickoffActivity) creates it.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.firebase.ui.auth.data.model.User;

import java.io.Serializable;

public class IdpResponse implements Serializable {

    static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private User user;

    IdpResponse(User user) {
        this.user = user;
    }

    /** The response in a sign-in result Intent, or null when there is none. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        return (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE);
    }

    public User getUser() {
        return user;
    }
}
