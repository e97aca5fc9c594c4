/*
 * Broadcast receiver bound to one SplashActivity that, for any intent it receives, logs a warning
 * when logging is on and calls markAuthReady; the intent's action and extras are not read.
 */
package app.splash.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.Log;

import com.veldevo.welvorix.android.task.splash.SplashActivity;

public class FcmTokenReceiver extends BroadcastReceiver {

    public final SplashActivity activity;

    public FcmTokenReceiver(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isEnabled()) Log.warn("SplashActivity", "FCM_TOKEN_RECEIVED onReceive");
        activity.markAuthReady();
    }
}
