/*
 * Starts phone-number sign-in through FirebaseUI when a text span is tapped. It first checks the
 * phone permission. Without it, the activity shows its permission dialog and no sign-in starts.
 */
package com.veldevo.welvorix.android.task.main.tab.others.account.password;

import android.content.Intent;

import app.ui.common.SpanClickListener;

import com.firebase.ui.auth.AuthUI;
import com.veldevo.welvorix.android.permission.PermissionManager;

import java.util.Collections;

/**
 * Starts the phone number sign-in for a forgotten password; the result comes back to
 * SettingPasswordActivity.onActivityResult as request 1. Without the phone permission its dialog
 * is shown instead.
 */
public class PhoneAuthStarter implements SpanClickListener {

    public final SettingPasswordActivity activity;

    public PhoneAuthStarter(SettingPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSpanClicked(int index) {
        // The span index is ignored, so every span runs the same check and the same sign-in.
        if (!PermissionManager.hasPermission(activity, PermissionManager.PERMISSION.PHONE)) {
            activity.showPermissionDialog(PermissionManager.PERMISSION.PHONE);
            // Nothing is queued: after granting, the user has to tap the span again.
            return;
        }
        Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(Collections.singletonList(new AuthUI.IdpConfig.PhoneBuilder().build()))
                .build();
        // Request code 1 is the value the activity's result handling is tied to, so both must
        // change together.
        activity.startActivityForResult(intent, 1);
    }
}
