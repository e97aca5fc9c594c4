/*
 * Checks that a token handed to MyFcmListenerService is stored for the app. It also checks that
 * the resulting local broadcast, caught by an FcmTokenReceiver registered as the splash screen
 * would register it, sets the splash's authReady.
 */
package app.splash.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldevo.welvorix.android.gcm.MyFcmListenerService;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J112 (with J03): a new FCM token is kept and its broadcast lets the waiting splash screen go on. */
@RunWith(RobolectricTestRunner.class)
public class FcmTokenReceiverTest {

    @Test
    public void newTokenReleasesTheSplashScreen() {
        // get() returns the activity without running its lifecycle, so the receiver is registered
        // by hand below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // what the splash screen registers on a first start, when no token is stored yet
        LocalBroadcastManager.getInstance(splash).registerReceiver(new FcmTokenReceiver(splash), new IntentFilter("fcm_token_received"));
        assertFalse(splash.authReady);

        Robolectric.setupService(MyFcmListenerService.class).onNewToken("token-112");
        // Idling the main looper delivers the local broadcast before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("token-112", CommonVariable.getFcmToken(splash.getApplicationContext()));
        assertTrue(splash.authReady);
    }
}
