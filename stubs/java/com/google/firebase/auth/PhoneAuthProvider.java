/*
 * Stand-in for Firebase Authentication's phone verification (see FirebaseAuth). A number in
 * international form (+ and 7 to 15 digits) gets a verification id and a random six-digit code;
 * the code reaches the phone as a notification in place of the SMS, in the language chosen with
 * FirebaseAuth.useAppLanguage, and each code signs in once. Any other number fails with
 * FirebaseAuthInvalidCredentialsException.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final String SMS_CHANNEL = "phone_auth_sms";

    private static PhoneAuthProvider instance;

    private final SecureRandom random = new SecureRandom();
    /** verification id -> {phone number, code} */
    private final Map<String, String[]> issued = new HashMap<>();

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The callbacks run on the activity's UI thread. The timeout is how long Firebase waits for the
     * SMS to be read automatically; this stand-in never reads it, so the timeout is not used.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, final Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        synchronized (this) {
            issued.put(verificationId, new String[]{phoneNumber, code});
        }
        sendSms(activity, code);
        // This stub never calls onVerificationCompleted, whereas Firebase calls it when it
        // verifies the number instantly or reads the SMS automatically.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    /** Returns the verified phone number, or null when the code does not match; a match is used up. */
    synchronized String redeem(PhoneAuthCredential credential) {
        String[] entry = issued.get(credential.verificationId);
        // An issued code stays valid here until it is redeemed, for the life of the process,
        // whereas Firebase codes expire with a session-expired error.
        if (entry == null || !entry[1].equals(credential.smsCode)) {
            return null;
        }
        issued.remove(credential.verificationId);
        return entry[0];
    }

    private void sendSms(Context context, String code) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(SMS_CHANNEL, "SMS", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, SMS_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // Only Japanese and English texts exist here, and any other language code gets English,
        // whereas Firebase localizes the SMS into many languages.
        String text = "ja".equals(FirebaseAuth.getInstance().languageCode)
                ? code + " は確認コードです。"
                : code + " is your verification code.";
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("SMS").setContentText(text);
        manager.notify(code.hashCode(), builder.build());
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public abstract void onCodeSent(String verificationId, ForceResendingToken token);
    }

    /** Handed to onCodeSent with each code sent. */
    public static class ForceResendingToken {
    }
}
