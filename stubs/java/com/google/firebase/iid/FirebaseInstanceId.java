/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, left out of the build), whose
 * tokens come from Google Play services, which this machine lacks. The token is made on the device:
 * an instance id and a secret, both random, kept in the app's own preferences, so it stays the same
 * while the app's data lives and a new install gets a new one. The answer is a completed Task of the
 * served play-services-tasks, whose success listeners are called on the main thread.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();

    /** The instance of the app's process (the real one is that of the default FirebaseApp). */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // The token is read, or made and committed to preferences, on the caller's thread, so the
        // first call waits on disk. Firebase fetches the token in the background and completes the
        // Task later.
        final String token = token(ActivityThread.currentApplication());
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private synchronized String token(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = random(8) + ":" + random(105);
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    private String random(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
