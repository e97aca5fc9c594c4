/*
 * Runs the app under Robolectric as a manual launcher. A server replacement is started unless a
 * URL is given. Permissions are granted, manifest providers created and an optional saved login
 * prepared. From the launch intent, each screen is built, settled and printed, and the activity it
 * starts next is followed. settle advances the main looper alongside real time and draws frames
 * through frame(). printTexts walks the visible view tree, and save writes the same frame as a
 * PNG.
 */
package com.veldevo.welvorix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.net.ApiEndpoints;
import app.net.TestServer;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import appserver.AppServer;

import com.veldevo.welvorix.android.gcm.MyFcmListenerService;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.LoginLogic;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command (not a test: surefire's default includes leave it out):
 * {@code mvn -q test -Dtest=AppLauncher}. Robolectric is the host: it creates BaseApplication, then
 * the manifest's launcher activity from the launch intent, and follows each screen the app starts
 * (up to -Dlaunch.hops, default 4), printing its visible texts and saving a PNG under target/launcher/.
 * The app's server is the replacement in stubs/server, started here unless -Dapp.server.url names one.
 * The app is installed with its permissions granted, the content providers its manifest declares are
 * created before the first screen, and FCM hands it a token as on a first start.
 * -Dlaunch.login=ID registers that account on the server and leaves its login on the device, as
 * registration does (password -Dlaunch.password, default 24681357; -Dlaunch.pin=NNNN turns the PIN lock on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** Runs before the application is created: it reads the server's address once, at its start. */
    @BeforeClass
    public static void startServer() throws Exception {
        // A server started here runs for the rest of the process, and the property makes the app
        // use it.
        if (System.getProperty("app.server.url") == null) {
            System.setProperty("app.server.url", AppServer.start(0).url());
        }
    }

    @Test
    public void launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so no screen stops at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Providers and the microphone are set up before any activity, as at a real process start.
        createProviders(app);
        TestBaseApplication.installMicrophone();
        // The saved login is written before the first screen reads it.
        savedLogin();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The loop runs for hop 0 through hops, so the default of 4 shows up to five screens.
        int hops = Integer.getInteger("launch.hops", 4);
        File dir = new File(System.getProperty("launch.out", "target/launcher"));
        dir.mkdirs();
        for (int hop = 0; intent != null && hop <= hops; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            // The token arrives after the first screen is up, so a receiver it registers can catch
            // the broadcast. It is sent only while none is stored.
            if (CommonVariable.getFcmToken(app) == null) {
                Robolectric.setupService(MyFcmListenerService.class).onNewToken("launcher-" + System.currentTimeMillis());
            }
            // The screen is settled first, so the texts and image show its state after the wait.
            intent = settle(activity);
            System.out.println("== screen " + hop + ": " + cls.getSimpleName());
            View root = activity.getWindow().getDecorView().getRootView();
            printTexts(root);
            // The latest dialog can belong to an earlier screen, so it is printed only while
            // showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            save(root, new File(dir, hop + "-" + cls.getSimpleName() + ".png"));
        }
    }

    /** The host's part at the process start: creates each content provider the manifest declares. */
    public static void createProviders(Context context) throws Exception {
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // A manifest without providers yields null, which is treated as an empty list.
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    private static void savedLogin() throws Exception {
        String loginId = System.getProperty("launch.login");
        // Without launch.login nothing is registered or saved.
        if (loginId == null) {
            return;
        }
        String password = System.getProperty("launch.password", "24681357");
        String pin = System.getProperty("launch.pin");
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        // Loading first gives the device's uuid, which the server account is registered under.
        logic.load();
        JSONObject reply = TestServer.post(ApiEndpoints.LOGIN_ID_AUTH, new JSONObject().put("login_id", loginId)
                .put("password", TestServer.md5(password)).put("phone_number", "h:" + loginId)
                .put("uuid", logic.getLoginInfo().getUuid()));
        TestServer.post(ApiEndpoints.REGIST_NAME, new JSONObject().put("login_id", loginId).put("name", loginId));
        // The server-assigned id is stored with the credentials.
        logic.saveLoginCredentials(loginId, "", password, reply.getJSONObject("data").getLong("id"));
        // The PIN lock is on exactly when launch.pin is set. Otherwise an empty PIN is saved.
        logic.savePinLock(pin != null, pin == null ? "" : pin);
    }

    /**
     * Runs the main looper, its clock going on with the real one so that delayed work runs, and draws a frame of the
     * screen each time as a display would, so that its animations run, while the app's background work (HTTP,
     * engine) goes on; returns the next screen, if any.
     */
    private static Intent settle(Activity activity) throws InterruptedException {
        // Waits launch.wait ms, default 8000. Each round advances the looper 100 ms and sleeps 100
        // ms, so about 40 rounds run.
        long end = System.currentTimeMillis() + Long.getLong("launch.wait", 8000L);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame(activity.getWindow().getDecorView().getRootView());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component are ignored, because the launcher must name an activity
            // class to build.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The screen drawn at the looper's clock (Robolectric's window draws no frames of its own), or null before layout. */
    public static Bitmap frame(View root) {
        // mAttachInfo is null while the view is detached. Without it, or without a size, nothing
        // can be drawn.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (root.getWidth() <= 0 || root.getHeight() <= 0 || attachInfo == null) {
            return null;
        }
        // Setting the drawing time to the looper's clock makes animations advance as the looper
        // advances.
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void printTexts(View view) {
        // An invisible view hides its whole subtree, so its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        Bitmap bitmap = frame(root);
        // A screen not yet laid out leaves no file.
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + file + ")");
    }
}
