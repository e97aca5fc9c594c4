/*
 * Runs SplashActivity through its start paths against the local test server: a saved login with
 * and without the PIN lock, a rejected password, maintenance mode, the move from a GCM id to an
 * FCM token, and the storage request on a first start. @Before removes any saved login and stores
 * an FCM token, and @After turns maintenance and the PIN lock off again. Most tests grant the
 * permissions, register a new account on the server, write it to the login file with saveLogin,
 * and build the splash screen. Because the start's results arrive over time, the next screen is
 * found by polling with nextScreen and await.
 */
package com.veldevo.welvorix.android.task.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.net.ApiEndpoints;
import app.net.TestServer;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.util.AppUtils;

import appserver.AppServer;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.pin.PinLockActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J02: the launcher logs in with the saved ID and password and routes on (PIN lock on → the PIN
 * screen), a rejected password leads to the welcome screen, maintenance stops it with its dialog.
 * J03: a phone upgraded from GCM gets its FCM token, registers the device and goes on.
 * J04: on a first start the storage permission is asked for, then the start-up housekeeping runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The Robolectric application, fetched again before every test.
     */
    private Application app;

    @Before
    public void installed() throws Exception {
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
        // no login left by an earlier test's start
        new File(AppUtils.getBaseDir() + "loginInfo.bin").delete();
        // the FCM token came on an earlier start
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fcm_token", "token-2").commit();
    }

    @After
    public void serverAndPinLockBackToNormal() throws Exception {
        AppServer server = TestServer.get();
        // The maintenance flag is changed under the lock on server.data, the same lock the tests
        // take wherever they touch it.
        synchronized (server.data) {
            server.data.config.put("maintenance", false);
        }
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        logic.savePinLock(false, "");
    }

    @Test
    public void savedLoginWithPinLockGoesToThePinScreen() throws Exception {
        grantAll();
        saveLogin("splash201", "24681357", true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);

        assertEquals(PinLockActivity.class.getName(), next.getComponent().getClassName());
        // Only checks that the two logic ids were passed on, not which ids they are.
        assertTrue(next.getIntExtra("login_logic", -1) >= 0);
        assertTrue(next.getIntExtra("start_check_logic", -1) >= 0);
    }

    /** The user refused the phone's contacts before (registration or profile): the start does not ask for them. */
    @Test
    public void savedLoginWithoutPinLockGoesToTheMainTabs() throws Exception {
        grantAll();
        // Contacts are refused after grantAll(), and the stored refusal below means the start must
        // not show its permission dialog.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        saveLogin("splash202", "24681357", false);
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        logic.savePhoneDenyFlag(true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainTabActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertNull(splash.permissionDialog);
    }

    @Test
    public void aRejectedPasswordLeadsToTheWelcomeScreen() throws Exception {
        grantAll();
        // The password saved here, 13572468, is not the 24681357 that register() gives the
        // account, so the server rejects the login.
        saveLogin("splash203", "13572468", false);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(WelcomeActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void maintenanceStopsTheStartWithItsDialog() throws Exception {
        grantAll();
        saveLogin("splash204", "24681357", false);
        AppServer server = TestServer.get();
        synchronized (server.data) {
            // The server reports maintenance on every request until @After turns it off.
            server.data.config.put("maintenance", true);
        }

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The test waits for the dialog first and only then reads the message of the latest dialog
        // shown.
        await(() -> splash.dialog != null);

        assertEquals(app.getString(R.string.maintenance_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // After the maintenance dialog no other screen may be started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aPhoneUpgradedFromGcmGetsItsTokenAndGoesOn() throws Exception {
        grantAll();
        long userId = saveLogin("splash205", "24681357", false);
        // a GCM registration id from the old version, no FCM token yet
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("fcm_token").putString("registration_id", "gcm-205").commit();
        AppServer server = TestServer.get();

        // Two starts: the first fetches and registers a token, and the second, with the token now
        // stored, must still reach the main tabs and leave the server's regId equal to it.
        for (int start = 0; start < 2; start++) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

            assertEquals(MainTabActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
            String token = CommonVariable.getFcmToken(app);
            assertNotNull(token);
            await(() -> {
                synchronized (server.data) {
                    // The user's entry is read under the server's lock because the device
                    // registration changes it.
                    return token.equals(server.data.users.get(userId).regId);
                }
            });
        }
    }

    @Test
    public void storageIsAskedForThenTheFilterFolderIsCleared() throws Exception {
        // No permissions are granted here, so the start must ask for storage first, and the file
        // put in the Filter folder must survive until the user allows it.
        File stale = new File(AppUtils.getBaseDir() + "Filter", "stale.png");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.permissionDialog.isShowing());
        assertTrue(stale.exists());

        // OK on the app's dialog, then "allow" in the system's
        splash.permissionDialog.findViewById(R.id.positiveButton).performClick();
        // Reads which permissions the activity asked the system for after OK on its own dialog.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        grantAll();
        // The test delivers the system's answer itself: request code 2 with both permissions
        // granted.
        splash.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The Filter folder is cleared only after the grant.
        assertFalse(stale.exists());
        // no saved login: the version check leads on to the welcome screen
        assertEquals(WelcomeActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    private void grantAll() {
        // Grants storage, camera and contacts, so the start needs to ask for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
    }

    /** An account on the server with the password 24681357, as registration on this device leaves it. */
    private static long register(String loginId, String uuid) throws Exception {
        // The password is sent as the MD5 of 24681357, and the phone number is made from the login
        // id so that each test account gets its own.
        JSONObject reply = TestServer.post(ApiEndpoints.LOGIN_ID_AUTH, new JSONObject().put("login_id", loginId)
                .put("password", TestServer.md5("24681357")).put("phone_number", "h:" + loginId).put("uuid", uuid));
        TestServer.post(ApiEndpoints.REGIST_NAME, new JSONObject().put("login_id", loginId).put("name", loginId));
        // The server's user id comes from the data object in the auth reply.
        return reply.getJSONObject("data").getLong("id");
    }

    /** The login the last start left in the login-info file, with the PIN lock on or off. */
    private static long saveLogin(String loginId, String password, boolean pinLock) throws Exception {
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        // The account is registered with the uuid from this device's login info, which ties the
        // server account to it.
        long userId = register(loginId, logic.getLoginInfo().getUuid());
        logic.saveLoginCredentials(loginId, "", password, userId);
        // With the lock on, the PIN is 1357; with it off, an empty PIN is stored.
        logic.savePinLock(pinLock, pinLock ? "1357" : "");
        return userId;
    }

    /** The next screen the splash screen starts (the system's permission request is none). */
    private static Intent nextScreen(SplashActivity splash) throws Exception {
        // A one-slot array, so the lambda can store what it finds.
        Intent[] next = new Intent[1];
        await(() -> {
            Intent started = shadowOf(splash).getNextStartedActivity();
            // Each call uses up one started intent; a found screen is only replaced by a later one
            // that also has a component and is never cleared, so the final check in await still
            // sees it.
            if (started != null && started.getComponent() != null) next[0] = started;
            return next[0] != null;
        });
        return next[0];
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Tries up to 400 times, 25 ms apart, for about 10 seconds, idling the main looper each
        // time; the assertTrue after the loop fails the test if the condition never became true.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }
}
