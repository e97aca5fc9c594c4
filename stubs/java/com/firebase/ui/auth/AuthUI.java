/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth): builds the Intent of the sign-in screen
 * (KickoffActivity), which signs in by phone number through the Firebase Authentication stand-in.
 * Only the phone provider exists.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    private static AuthUI instance;

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig(KickoffActivity.PHONE_PROVIDER);
            }
        }
    }

    public class SignInIntentBuilder {

        private final List<IdpConfig> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        /** The screen is found by its action, declared in the app's manifest. */
        public Intent build() {
            // The chosen providers are not put into the Intent, so the screen offers phone sign-in
            // whatever setAvailableProviders was given.
            return new Intent(KickoffActivity.ACTION_SIGN_IN);
        }
    }
}
