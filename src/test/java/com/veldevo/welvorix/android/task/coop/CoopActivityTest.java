/*
 * Drives CoopActivity under Robolectric as another installed app would open it, and checks what it
 * hands back: a link token that the server maps to the logged-in user, or a cancel with no token.
 * The server from TestServer is fetched once per class. Each test clears the process-wide login
 * and store singletons, saves a login with loggedIn, installs the caller with open, clicks the
 * register button and waits for the activity's second dialog before confirming it. Results are
 * read from the activity's shadow and from the server's coopTokens map.
 */
package com.veldevo.welvorix.android.task.coop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import app.net.TestServer;
import app.db.SqliteWrapper;
import app.model.VersionCheckListenerManager;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import appserver.AppServer;
import appserver.ServerData;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.LoginLogic;

import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J16: another app asks to be linked to the logged-in account and gets the server's token back.
 */
@RunWith(RobolectricTestRunner.class)
public class CoopActivityTest {
    /**
     * Package installed by open as the caller; the first test expects the server to issue a token
     * for it.
     */
    private static final String PARTNER = "com.example.partner";
    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and shared by every test, so server data carries over between tests; that is why
        // each test uses its own login ID, coop0001 or coop0002.
        server = TestServer.get();
    }

    /** A fresh install: no login kept in the process and no open local store. */
    @Before
    public void newProcess() {
        // Clearing these statics makes each test start like a new process; without it, a login and
        // open store left by the previous test would still be in place.
        VersionCheckListenerManager.setLogin(null, null);
        MainUserData.instance = null;
        SqliteWrapper.instance = null;
        SqliteWrapper.DatabaseHelper.instance = null;
        SqliteWrapper.sqlitePassword = null;
    }

    @Test
    public void theCallingAppGetsTheLinkToken() throws Exception {
        ServerData.User user = loggedIn("coop0001");
        CoopActivity activity = open(PARTNER);
        // "Coco" comes from MainUserData, as set by loggedIn.
        assertEquals("Coco", ((TextView) activity.findViewById(R.id.userName)).getText().toString());
        // the question names the calling app as a word of its own
        assertTrue(((TextView) activity.findViewById(R.id.registText)).getText().toString().startsWith("Partner "));

        // The server answers on another thread, so dialog2 only appears after the main looper has
        // run its callbacks; waitForDialog polls for it.
        activity.findViewById(R.id.registButton).performClick();
        waitForDialog(activity);
        // Confirming the dialog is what finishes the activity and sets its result.
        activity.dialog2.findViewById(R.id.positiveButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String token = shadowOf(activity).getResultIntent().getStringExtra("welvorix_coop_token");
        // The token in the result extra must be a key in coopTokens whose value is this user's id.
        assertEquals(Long.valueOf(user.id), server.data.coopTokens.get(token));
    }

    @Test
    public void anAppTheServerDoesNotKnowGetsNoToken() throws Exception {
        ServerData.User user = loggedIn("coop0002");
        CoopActivity activity = open("com.example.unknown");

        activity.findViewById(R.id.registButton).performClick();
        waitForDialog(activity);
        assertEquals(activity.getString(R.string.coop_regist_error_not_registered_package),
                ((TextView) activity.dialog2.findViewById(R.id.message)).getText().toString());
        activity.dialog2.findViewById(R.id.positiveButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Checks every token value, so no token was recorded for this user by any route.
        assertFalse(server.data.coopTokens.containsValue(user.id));
    }

    /** The account this device keeps, as a login saves it. */
    private static ServerData.User loggedIn(String loginId) throws Exception {
        // The server stores the MD5 of the password, so the plain text "12345678" is hashed before
        // it is stored.
        ServerData.User user = server.data.newUser();
        user.loginId = loginId;
        user.password = TestServer.md5("12345678");
        user.name = "Coco";
        // load comes before saveLoginCredentials, so the credentials are written into the freshly
        // opened local store, as a real login would write them.
        LoginLogic login = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        login.load();
        login.saveLoginCredentials(loginId, "+819012340031", "12345678", user.id);
        MainUserData.getInstance().setUserId(user.id);
        MainUserData.getInstance().name = "Coco";
        return user;
    }

    /** Opened by the installed app packageName, as its startActivityForResult does. */
    private static CoopActivity open(String packageName) {
        // The label "Partner" is what registText is expected to begin with; it is set on
        // ApplicationInfo.name.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.name = "Partner";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        // Gives the package manager an icon for the caller, so that looking up the app's icon
        // finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoopActivity.class)
                .putExtra("package_name", packageName).putExtra("app_user_id", "p-77");
        ActivityController<CoopActivity> controller = Robolectric.buildActivity(CoopActivity.class, intent);
        // The calling package must be set before setup, because setup runs onCreate, which may
        // read it.
        shadowOf(controller.get()).setCallingPackage(packageName);
        return controller.setup().get();
    }

    /**
     * Polls for up to 10 s, sleeping 20 ms and idling the main looper on each pass. On timeout it
     * returns quietly, and the test's next use of dialog2 fails instead.
     */
    private static void waitForDialog(CoopActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (activity.dialog2 == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
