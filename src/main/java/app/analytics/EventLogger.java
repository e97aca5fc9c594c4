/*
 * A static front for Firebase Analytics: each custom event is logged under its value as the event
 * name, either with no parameters or with a single value parameter.
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldevo.welvorix.android.analytics.FACustomEvent;

/**
 * Sends the app's custom events (FACustomEvent) to Firebase Analytics. BaseApplication sets the
 * instance at start; until then, or when that failed, events are dropped.
 */
public class EventLogger {

    /**
     * Static and shared by all callers, and set from outside this class.
     */
    public static FirebaseAnalytics firebaseAnalytics = null;

    public static void logEvent(FACustomEvent event) {
        if (firebaseAnalytics == null) return;
        // The null Bundle logs the event with no parameters.
        firebaseAnalytics.logEvent(event.value, null);
    }

    /**
     * The value goes in the standard "value" parameter of the event.
     */
    public static void logEventWithValue(FACustomEvent event, long value) {
        if (firebaseAnalytics == null) return;
        Bundle params = new Bundle();
        params.putLong(FirebaseAnalytics.Param.VALUE, value);
        firebaseAnalytics.logEvent(event.value, params);
    }
}
