/*
 * Robolectric tests for the settings screens under the others tab, run against an in-process
 * AppServer that is obtained once per class from TestServer. Each test reaches its screen in one
 * of two ways: start builds it directly and registers a logic object with LogicManager under an
 * intent extra, or MainScreenTestSupport walks there from the app's start. The test then drives
 * the screen's views with click and type, both of which idle the main looper after each step, and
 * uses waitFor for answers that arrive on other threads. Outcomes are checked against the server's
 * ServerData records, against a freshly loaded LoginLogic or SqliteWrapper setting, or against the
 * next intent the screen started.
 */
package com.veldevo.welvorix.android.task.main.tab.others;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.SqliteWrapper;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.welvorix.callback.LogicManager;
import appserver.AppServer;
import appserver.ServerData;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainScreenTestSupport;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.profile.EditProfileActivity;
import com.veldevo.welvorix.android.task.main.tab.others.account.AccountSettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.account.moving.MovingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;
import com.veldevo.welvorix.android.task.main.tab.others.help.FAQActivity;
import com.veldevo.welvorix.android.task.main.tab.others.information.InformationActivity;
import com.veldevo.welvorix.android.task.main.tab.others.news.NewsActivity;
import com.veldevo.welvorix.android.task.main.tab.others.notification.NotifySettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting.SettingGcmActivity;
import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.TelreVoActivity;
import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.paint.PaintSettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.paint.theme.SettingThemeActivity;
import com.veldevo.welvorix.android.task.main.tab.others.paint.wallpaper.WallPaperSettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SettingSoundSelectActivity;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;
import com.veldevo.welvorix.android.task.pin.PinLockActivity;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;
import com.veldevo.welvorix.android.task.splash.SplashActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.SettingThemeLogic;
import com.veldevo.welvorix.core.userdata.UserInfo;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * J81–J97: the screens of the others tab, each started with the intent its starter builds or
 * reached from the start through the others tab, driven through its own views and checked by what
 * it keeps (reopened screen, stored settings) or by the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Set once before any test by startServer; tests read and change its data records directly to
     * check what a screen saved.
     */
    private static AppServer server;
    private Context context;
    /**
     * This test's server record; assertions read password, sounds, negativeRooms and delayReceive
     * from it right after a screen saves.
     */
    private ServerData.User user;
    /**
     * The logic handed to screens that take a login_logic extra; it is loaded before the screen
     * starts.
     */
    private LoginLogic loginLogic;
    /**
     * Tracks screens opened through the app's start; closeScreens shuts them after each test.
     */
    private final MainScreenTestSupport screens = new MainScreenTestSupport();

    @BeforeClass
    public static void startServer() throws Exception {
        // All later server access goes through server.data, or through TestServer.post in
        // logInFlag.
        server = TestServer.get();
    }

    /** A logged-in user, as the start leaves it: login and user info saved, store open. */
    @Before
    public void logIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a new server user, so the login id built from its id differs per test;
        // for example, id 7 gives settings7.
        user = server.data.newUser();
        user.loginId = "settings" + user.id;
        // The server keeps the MD5 of the password, which is the same form that logInFlag sends
        // and the password test compares.
        user.password = TestServer.md5("12345678");
        user.name = "Sato";
        // The shared user data is pointed at this user, so screens act as the new server user.
        MainUserData.getInstance().setUserId(user.id);
        MainUserData.getInstance().name = "Sato";
        // Set before the first LoginLogic is built, because newLoginLogic loads from the store
        // straight away.
        SqliteWrapper.sqlitePassword = "login-key";
        loginLogic = newLoginLogic();
        // Login and user info are created only when none are stored yet, so a store left by an
        // earlier test is filled in rather than created twice.
        if (!loginLogic.hasLoginInfo()) {
            loginLogic.createLoginInfo();
        }
        if (!loginLogic.hasUserInfo()) {
            loginLogic.createUserInfo();
            loginLogic.saveUserInfo();
        }
        // Saves the plain password as the local credential, with the second argument left empty.
        loginLogic.saveLoginCredentials(user.loginId, "", "12345678", user.id);
    }

    @After
    public void closeScreens() {
        // Only screens opened through the support object are closed here; screens built with start
        // are not tracked.
        screens.close();
    }

    // ---- J81 ----

    @Test
    public void accountSettingsLeadToProfilePasswordMovingAndFaq() {
        // start registers loginLogic and passes its handle under login_logic. The profile and
        // password screens must pass a handle on as well, which shows as an int extra other than
        // the -1 default.
        AccountSettingActivity a = start(AccountSettingActivity.class, "login_logic", loginLogic);
        click(a, R.id.profile);
        assertTrue(next(a, EditProfileActivity.class).getIntExtra("login_logic", -1) != -1);
        click(a, R.id.password);
        assertTrue(next(a, SettingPasswordActivity.class).getIntExtra("login_logic", -1) != -1);
        click(a, R.id.moving);
        // The moving and FAQ screens are only checked as the next started screen, with no extras.
        assertNotNull(next(a, MovingActivity.class));
        click(a, R.id.faq);
        assertNotNull(next(a, FAQActivity.class));
    }

    // ---- J82 ----

    @Test
    public void anEditedProfileWithAPickedIconIsSavedAndShownAgain() throws Exception {
        // register returns the id under which server.data.users holds the new user, and
        // screens.start runs the app from its first screen as that user.
        long id = register("others82", "Sato");
        AccountSettingActivity account = screens.fromOthersTab(screens.start("others82", id), AccountSettingActivity.class);
        ServerData.User me = server.data.users.get(id);
        // the start has uploaded a drawn icon for this user, who had none
        String drawnIcon = me.iconPath;
        // The image count is taken now, so the cancelled attempt can be shown to upload nothing.
        int uploads = server.data.images.size();

        // the first tap explains why the camera is asked for; the chooser comes once it is answered
        click(account, R.id.profile);
        EditProfileActivity a = screens.next(account, EditProfileActivity.class);
        click(a, R.id.userIcon);
        // The positive button of the explaining dialog leads to the camera permission request
        // checked on the next line.
        a.dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Removes the next recorded start from the queue, so the chooser helper afterwards sees
        // only what starts after the grant.
        shadowOf(a).getNextStartedActivity();
        // No system permission dialog runs under Robolectric, so the grant is set on the shadow
        // application first and the result callback is then called by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(4, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        // the chooser offers the camera, which is handed the photo's file through the app's file provider
        Intent chooser = chooser(a);
        // The camera intent is the first of the chooser's initial intents, and its output Uri must
        // come from the app's file provider authority.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.veldevo.welvorix.android.fileprovider", ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // backing out of the chooser and the screen uploads nothing
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A back key press is dispatched directly, and the editor must then be finishing.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        screens.finishTop();
        assertEquals(drawnIcon, me.iconPath);
        assertEquals(uploads, server.data.images.size());

        click(account, R.id.profile);
        EditProfileActivity b = screens.next(account, EditProfileActivity.class);
        click(b, R.id.userIcon);
        // A 300 by 400 picture is returned as the chooser's result, as if picked there, and the
        // editor must then start the crop screen.
        shadowOf(b).receiveResult(chooser(b), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture(300, 400))));
        TrimActivity crop = screens.next(b, TrimActivity.class);
        // The crop button is waited for, since the frame can only be measured from the drawn
        // window once it shows.
        waitFor(() -> crop.findViewById(R.id.button1).isShown());
        // The red of the frame's first row is recorded before cropping, to compare later with the
        // stored icon's top row.
        int framed = firstRowInFrame(crop);
        // the first tap crops and shows the preview, the second one hands the result back
        click(crop, R.id.button1);
        click(crop, R.id.button1);
        // The crop screen's result code and intent are forwarded to the editor by hand, keyed by
        // the intent that started the crop.
        shadowOf(b).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        screens.finishTop();
        type(b, R.id.userName, "Kato");
        type(b, R.id.userSelfIntro, "hello");
        click(b, R.id.decisionButton);
        // The dialog appears only once the save has been answered, so the server record is read
        // after it.
        waitFor(() -> b.dialog != null);
        assertEquals("Kato", me.name);
        assertEquals("hello", me.selfIntro);
        assertFalse(drawnIcon.equals(me.iconPath));
        // iconPath carries one leading character before the image key; for example, a path /abc is
        // looked up as abc.
        assertTrue(server.data.images.containsKey(me.iconPath.substring(1)));
        b.dialog.findViewById(R.id.positiveButton).performClick();
        screens.finishTop();

        click(account, R.id.profile);
        EditProfileActivity again = screens.next(account, EditProfileActivity.class);
        assertEquals("Kato", text(again, R.id.userName));
        assertEquals("hello", text(again, R.id.userSelfIntro));
        // the cropped 128 x 128 picture, kept on the device, begins at the frame's top
        assertEquals(128, again.iconBitmap.getWidth());
        // Pixel (64, 0) is the top middle of the 128-pixel-wide icon, and its red must be within 4
        // of the frame's first row.
        assertEquals(framed, Color.red(again.iconBitmap.getPixel(64, 0)), 4);
    }

    // ---- J83 ----

    @Test
    public void aChangedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        // The screen takes the test's login logic under login_logic and checks the current
        // password typed against it.
        SettingPasswordActivity a = start(SettingPasswordActivity.class, "login_logic", loginLogic);
        type(a, R.id.nowPasswordEdit, "12345678");
        type(a, R.id.newPasswordEdit, "87654321");
        type(a, R.id.newSecondPasswordEdit, "87654321");
        click(a, R.id.decisionButton);
        waitFor(() -> a.dialog != null);
        // The server now holds the MD5 of the new password, and a freshly loaded LoginLogic holds
        // the new plain password locally.
        assertEquals(TestServer.md5("87654321"), user.password);
        assertEquals("87654321", newLoginLogic().getLoginInfo().getPassword());

        // The auth endpoint answers flag 1 for the old password and 0 for the new one, so 0 is the
        // flag of an accepted login here.
        assertEquals(1, logInFlag("12345678"));
        assertEquals(0, logInFlag("87654321"));
    }

    @Test
    public void aTooShortPasswordIsRefusedWithTheAppsMessage() {
        SettingPasswordActivity a = start(SettingPasswordActivity.class, "login_logic", loginLogic);
        type(a, R.id.nowPasswordEdit, "12345678");
        type(a, R.id.newPasswordEdit, "1234");
        type(a, R.id.newSecondPasswordEdit, "1234");
        // Four characters keep the decision button disabled; the error button beside the field
        // opens a popup with the message.
        assertFalse(a.findViewById(R.id.decisionButton).isEnabled());
        click(a, R.id.newPasswordErrorButton);
        // The popup text must equal the app's own string resource, not a fixed text.
        assertEquals(a.getString(R.string.login_auth_failure_abstract),
                ((TextView) a.popup.getContentView().findViewById(R.id.error_message)).getText().toString());
    }

    // ---- J84 ----

    @Test
    public void aMovingIdIsIssuedAndShown() {
        MovingActivity a = start(MovingActivity.class, "login_logic", loginLogic);
        click(a, R.id.moving_button);
        // The id comes from the server, so the test waits until the field has any non-blank text.
        waitFor(() -> text(a, R.id.moving_id).trim().length() > 0);
        // All issued one-time ids are scanned for this user's; if there were several, the last in
        // iteration order would be kept.
        ServerData.OneTimeId issued = null;
        for (ServerData.OneTimeId id : server.data.oneTimeIds.values()) {
            if (id.userId == user.id) {
                issued = id;
            }
        }
        // The shown text must equal the code the server stored for this user.
        assertEquals(issued.code, text(a, R.id.moving_id));
    }

    // ---- J85, J86 ----

    @Test
    public void paintSettingsLeadToWallpaperAndTheme() {
        PaintSettingActivity a = start(PaintSettingActivity.class, "login_logic", loginLogic);
        click(a, R.id.wall_paper);
        assertNotNull(next(a, WallPaperSettingActivity.class));
        click(a, R.id.theme);
        // The theme screen must receive a logic handle, while the wallpaper screen is only checked
        // as started.
        assertTrue(next(a, SettingThemeActivity.class).getIntExtra("login_logic", -1) != -1);
    }

    @Test
    public void theChosenThemeColoursTheScreens() {
        SettingThemeActivity a = start(SettingThemeActivity.class, "login_logic", loginLogic);
        // The third theme button must store the BLUE theme's index, which is read back through a
        // new LoginLogic.
        click(a, R.id.theme3_button);
        assertEquals(SettingThemeLogic.Theme.BLUE.getIndex(), newLoginLogic().getUserInfo().getThemeIndex());

        // a new start: nothing loaded yet, the theme comes from the saved user info
        AllBaseActivity.theme = SettingThemeLogic.Theme.DEFAULT;
        // Both statics on AllBaseActivity are reset, so the colour checked below must come from
        // the stored user info.
        AllBaseActivity.loginLogic = null;
        // Storage permissions are granted before the paint screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PaintSettingActivity paint = start(PaintSettingActivity.class, "login_logic", newLoginLogic());
        // getThemeColor gives a colour resource id, while the status bar holds a resolved colour,
        // so the second check resolves the dark resource through the context.
        assertEquals(R.color.blue_primary, paint.getThemeColor());
        assertEquals(context.getColor(R.color.blue_primary_dark), paint.getWindow().getStatusBarColor());
    }

    // ---- J87, J88 ----

    @Test
    public void aCroppedWallpaperIsKeptUntilDeleted() throws Exception {
        java.io.File image = picture(300, 400);
        WallPaperSettingActivity a = start(WallPaperSettingActivity.class, null, null);
        // Sets the picture the screen will crop and delivers a successful result by hand; the
        // screen must then start the crop screen.
        a.imageUri = android.net.Uri.fromFile(image);
        a.onActivityResult(13, Activity.RESULT_OK, null);
        Intent trim = next(a, com.veldevo.welvorix.android.task.main.trim.TrimActivity.class);

        // The crop screen is built from the intent the wallpaper screen started and is given
        // window focus before use.
        com.veldevo.welvorix.android.task.main.trim.TrimActivity crop =
                Robolectric.buildActivity(com.veldevo.welvorix.android.task.main.trim.TrimActivity.class, trim).setup()
                        .windowFocusChanged(true).get();
        waitFor(() -> crop.findViewById(R.id.button1).isShown());
        int framed = firstRowInFrame(crop);
        click(crop, R.id.button1);
        // the first tap crops and shows the preview, the second one hands the result back
        assertFalse(crop.isFinishing());
        click(crop, R.id.button1);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The crop result goes back with a second request code, after which the wallpaper must
        // exist at windowFile.
        a.onActivityResult(14, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        java.io.File saved = windowFile();
        assertTrue(saved.isFile());
        Bitmap wallpaper = BitmapFactory.decodeFile(saved.getPath());
        // The top-centre red of the saved wallpaper is compared with the frame's first row, with a
        // tolerance of 4.
        assertEquals(framed, Color.red(wallpaper.getPixel(wallpaper.getWidth() / 2, 0)), 4);

        click(a, R.id.delete);
        // Deletion happens only after the confirmation dialog's positive button, and the saved
        // file must then be gone.
        a.dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(saved.exists());
    }

    // ---- J89 ----

    @Test
    public void aPinSetHereIsAskedAtTheNextStart() {
        // The pin lock button opens the code fields; two digits keep the decision button disabled.
        SettingPinLockActivity a = start(SettingPinLockActivity.class, "login_logic", loginLogic);
        click(a, R.id.pinLockButton);
        type(a, R.id.newPasswordEdit, "12");
        assertFalse(a.findViewById(R.id.decisionButton).isEnabled());
        type(a, R.id.newPasswordEdit, "2468");
        type(a, R.id.newSecondPasswordEdit, "2468");
        click(a, R.id.decisionButton);
        // completeDialog is set once the code is saved, and the stored user info must then hold
        // the lock flag and the code.
        assertNotNull(a.completeDialog);
        UserInfo saved = newLoginLogic().getUserInfo();
        assertTrue(saved.isPinLock());
        assertEquals("2468", saved.getPinLockCode());

        // a new code typed twice is not thrown away on back: the screen asks first
        SettingPinLockActivity again = start(SettingPinLockActivity.class, "login_logic", newLoginLogic());
        type(again, R.id.newPasswordEdit, "1357");
        type(again, R.id.newSecondPasswordEdit, "1357");
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idling lets any dialog posted by the back handling show before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.edit_profile_back_check_dialog_title),
                ((TextView) again.completeDialog.findViewById(R.id.title)).getText().toString());

        // the next start of a device that is registered (FCM token kept) and may use its storage
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fcm_token", "token-89").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS);
        // The splash screen must start PinLockActivity, possibly after background work, so the
        // check peeks at the queue each round instead of removing the intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> {
            Intent started = shadowOf(splash).peekNextStartedActivity();
            return started != null && PinLockActivity.class.getName().equals(started.getComponent().getClassName());
        });
    }

    // ---- J90 ----

    @Test
    public void aChosenRingtoneIsSavedOnTheServerAndKept() {
        SettingSoundSelectActivity list = start(SettingSoundSelectActivity.class, null, null);
        ListView rows = list.findViewById(R.id.soundList);
        // Clicking the second row, with position and id both 1, must open SoundSettingActivity.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent intent = next(list, SoundSettingActivity.class);

        SoundSettingActivity a = Robolectric.buildActivity(SoundSettingActivity.class, intent).setup().get();
        click(a, R.id.sound_3_check);
        click(a, R.id.decisionButton);
        // dialog18 appears once the server has answered the save.
        waitFor(() -> a.dialog18 != null);
        // The server stores the choice as 3 in the first element of user.sounds under key 4, and
        // the local Ringtone setting must also read 3.
        assertEquals(3, user.sounds.get(4)[0]);
        assertEquals(3L, SqliteWrapper.getInstance().getSystemSettingValue(context, "Ringtone"));
    }

    // ---- J91 ----

    @Test
    public void notificationSettingsSwitchThePopupAndLeadOn() {
        // The notification screen gets a MainTabLogic under main_tab_logic and must pass a handle
        // on to TelreVoActivity.
        NotifySettingActivity a = start(NotifySettingActivity.class, "main_tab_logic", new MainTabLogic());
        // The popup setting is read before the tap, so the check holds whichever way it started.
        boolean before = SqliteWrapper.getInstance().isSystemSettingEnabled(context, "NotificationDialog");
        click(a, R.id.notifyDialogLayout);
        assertEquals(!before, SqliteWrapper.getInstance().isSystemSettingEnabled(context, "NotificationDialog"));
        click(a, R.id.notifyPost);
        assertNotNull(next(a, SettingGcmActivity.class));
        click(a, R.id.notifyDelay);
        assertTrue(next(a, TelreVoActivity.class).getIntExtra("main_tab_logic", -1) != -1);
    }

    // ---- J92 ----

    @Test
    public void aRoomsPushesAreTurnedOffOnTheServerAndKept() {
        // A room is stored locally so the push list has a row to switch.
        SqliteWrapper.getInstance().addRoomData(context, room(9101L, "Garden"));
        SettingGcmActivity a = start(SettingGcmActivity.class, null, null);
        // The dialog shown on opening is closed and the field cleared, so waitFor below sees only
        // the dialog raised after saving.
        dismiss(a.dialog15);
        a.dialog15 = null;
        ListView rows = a.findViewById(R.id.setRoomList);
        View row = rows.getAdapter().getView(0, null, rows);
        // The only row, at position 0, is clicked before saving.
        rows.performItemClick(row, 0, 0);
        click(a, R.id.decisionButton);
        waitFor(() -> a.dialog15 != null);
        // The room must be among the server's negative rooms, and the local notify setting for it
        // must be off.
        assertTrue(user.negativeRooms.contains(9101L));
        assertFalse(SqliteWrapper.getInstance().isRoomNotifyEnabled(context, 9101L));
    }

    // ---- J93, J94 ----

    @Test
    public void aDelayedReceiveIsScheduledThenCancelled() {
        // The room added here is the only one offered in the selection dialog.
        SqliteWrapper.getInstance().addRoomData(context, room(9201L, "Attic"));
        MainTabLogic tabs = new MainTabLogic();
        TelreVoActivity list = start(TelreVoActivity.class, "main_tab_logic", tabs);
        dismiss(list.dialog);
        list.dialog = null;
        // The refresh callback on the screen's logic listener is called directly before the
        // setting screen is opened.
        list.logic.listener.onRoomDataRefresh();
        // The setting screen is built from the intent the list started.
        TelreVoSettingActivity setting = Robolectric.buildActivity(TelreVoSettingActivity.class,
                next(list, TelreVoSettingActivity.class)).setup().get();
        click(setting, R.id.select_room);
        ListView rooms = setting.dialog14.findViewById(R.id.selectableRoomList);
        // Picks the first room in dialog14 and confirms it with the positive button.
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        setting.dialog14.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(setting, R.id.save);
        // the server keeps it first, the app stores it when the answer arrives
        waitFor(() -> user.delayReceive.containsKey(9201L) && SqliteWrapper.getInstance().isTelreVo(context, 9201L));

        // The list is reopened with the same MainTabLogic, and must now show exactly the one
        // scheduled room.
        TelreVoActivity again = start(TelreVoActivity.class, "main_tab_logic", tabs);
        dismiss(again.dialog);
        again.dialog = null;
        ListView shown = again.findViewById(R.id.setRoomList);
        assertEquals(1, shown.getAdapter().getCount());
        shown.performItemClick(shown.getAdapter().getView(0, null, shown), 0, 0);
        // The negative button of the row's dialog must remove the entry both on the server and in
        // the local store.
        again.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !user.delayReceive.containsKey(9201L) && !SqliteWrapper.getInstance().isTelreVo(context, 9201L));
    }

    // ---- J95, J96, J97 ----

    @Test
    public void theNewsListComesFromTheServer() throws Exception {
        NewsActivity a = start(NewsActivity.class, null, null);
        // The adapter is set only after the server answers, so the test waits for it before
        // counting rows.
        waitFor(() -> a.adapter != null);
        assertTrue(a.adapter.getCount() > 0);
    }

    @Test
    public void theFaqListLeadsToTheContactPage() throws Exception {
        FAQActivity a = screens.fromOthersTab(screens.start("others96", register("others96", "Fay")), FAQActivity.class);
        // The test waits for more than two rows, so the last row is a contact row distinct from
        // the first ones.
        waitFor(() -> a.faqAdapter != null && a.faqAdapter.getCount() > 2);
        // the last row is the contact row; opened, its text leads to the how-to screen
        int last = a.faqAdapter.getCount() - 1;
        // Scrolling lays the last row out. getChildAt indexes only visible children, hence the
        // subtraction; for example, last 9 with first visible 6 gives child 3.
        a.faqList.setSelection(last);
        shadowOf(Looper.getMainLooper()).idle();
        View row = a.faqList.getChildAt(last - a.faqList.getFirstVisiblePosition());
        a.faqList.performItemClick(row, last, last);
        // Advances the main looper clock by a second, so that delayed posts from the click run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(row.findViewById(R.id.faqAnswer), a.getString(R.string.faq_contact_here));
        assertEquals(com.veldevo.welvorix.core.logic.FAQLogic.SCREEN.HOW_TO, a.screen);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The how-to text's link must start a view intent for the contact page address.
        tap(a.findViewById(R.id.faqToContact), a.getString(R.string.faq_how_to_contact_here));
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(ApiEndpoints.CONTACT_PAGE.url, page.getDataString());
    }

    @Test
    public void informationShowsTheTermsAndOpensTheLicencePageAndTheCheckedVersion() throws Exception {
        InformationActivity a = screens.fromOthersTab(screens.start("others97", register("others97", "Ito")), InformationActivity.class);
        ListView rows = a.findViewById(R.id.informationList);
        // The third row shows the version as the label, a spaced colon and the build number.
        TextView version = rows.getAdapter().getView(2, null, rows).findViewById(R.id.infoName);
        assertEquals(a.getString(R.string.information_version) + " : " + BaseApplication.instance.getBuildNumber(),
                version.getText().toString());
        // The second row must open the licence page in a view intent.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(ApiEndpoints.LICENSE_PAGE_DEFAULT.url, page.getDataString());

        // The first row shows the terms, whose text is loaded after the click and waited for.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> text(a, R.id.textViewTermsOfUse).length() > 0);
    }

    // ---- helpers ----

    private static LoginLogic newLoginLogic() {
        // Builds a new LoginLogic and loads it from the store, so reads reflect what the screens
        // saved rather than the test's own instance.
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        return logic;
    }

    /**
     * With a null extra nothing is registered and the screen starts with a plain intent; otherwise
     * the handle from registerLogic goes under that key.
     */
    private <T extends Activity> T start(Class<T> screen, String extra, app.welvorix.callback.RefCountedHolder logic) {
        Intent intent = new Intent(context, screen);
        if (extra != null) {
            intent.putExtra(extra, LogicManager.instance.registerLogic(logic));
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs work posted during setup before the test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next screen started, which must be the given one. */
    private static Intent next(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent from the queue, so successive calls check
        // successive starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private int logInFlag(String password) throws Exception {
        // Posts straight to the auth endpoint with the MD5 of the given password and returns the
        // flag inside ret.
        JSONObject body = new JSONObject().put("login_id", user.loginId).put("password", TestServer.md5(password));
        return TestServer.post(ApiEndpoints.authPassword, body).getJSONObject("ret").getInt("flag");
    }

    private static DetailRoomData room(long id, String name) {
        // Only the id and the name vary; the id also forms the second argument, so 9101 gives
        // id9101.
        return new DetailRoomData(id, "id" + id, name, 1, 0, -1, 0L, "", false, false, false, false, "", "",
                0, 0, 0, -1, 0);
    }

    /** The chooser the screen starts (from a worker thread) for a picture. */
    private static Intent chooser(Activity a) {
        // Waits because the chooser is started off the main thread; peeking leaves it queued for
        // the get that follows.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** A picture whose red tells the row (blue throughout, so that it shows where it is not dimmed). */
    private java.io.File picture(int width, int height) throws Exception {
        // The file name depends only on the size, so calls with the same size overwrite one file
        // in the cache directory.
        java.io.File image = new java.io.File(context.getCacheDir(), "picture" + width + "x" + height + ".png");
        android.graphics.Bitmap source = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises with the row; for height 400, row 200 gets 255 * 200 / 400 = 127,
                // because integer division rounds down.
                source.setPixel(x, y, Color.rgb(255 * y / height, 0, 255));
            }
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            // PNG at quality 100 is lossless, so the colours decoded later are the ones set here.
            source.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    /**
     * The red of the first row of the picture shown inside the crop frame, in the middle of the
     * screen as drawn: above the frame the picture is dimmed, and the frame's own line comes first.
     */
    private static int firstRowInFrame(Activity crop) {
        View root = crop.getWindow().getDecorView();
        // The whole window is drawn into a bitmap of its own size, so pixels are read as shown on
        // screen.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int y = 0;
        // The scan walks down the centre column and stops at the first row whose blue reaches 128.
        while (Color.blue(screen.getPixel(screen.getWidth() / 2, y)) < 128) {
            y++;
        }
        // One row lower is read, past the row where the scan stopped.
        return Color.red(screen.getPixel(screen.getWidth() / 2, y + 1));
    }

    /**
     * The link on the words clicked, as the movement method clicks it when a finger is lifted on
     * them (the tests' graphics measure no text, so there is no point to touch).
     */
    private static void tap(TextView view, String words) {
        Spanned text = (Spanned) view.getText();
        // Takes the first occurrence of the words and calls the first clickable span that covers
        // them.
        int at = text.toString().indexOf(words);
        text.getSpans(at, at + words.length(), ClickableSpan.class)[0].onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private java.io.File windowFile() {
        // The path splits the formatted key into three-character pieces: the first piece, then the
        // pieces at 9, 6 and 3, then the whole key as the file name. For example, key abcdefghijkl
        // gives Window/abc/jkl/ghi/def/abcdefghijkl, so the key needs at least 12 characters.
        String key = app.friend.invite.dialog.FileDataManager.formatIdKey(user.id);
        return new java.io.File(app.util.AppUtils.getBaseDir() + "Window/" + key.substring(0, 3) + "/" + key.substring(9, 12)
                + "/" + key.substring(6, 9) + "/" + key.substring(3, 6) + "/" + key);
    }

    private static void dismiss(AlertDialog dialog) {
        // Does nothing when no dialog was shown; otherwise the positive button closes it and the
        // looper runs its effects.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds; server answers come on other threads. */
    private static void waitFor(BooleanSupplier condition) {
        // Allows ten seconds. Each round idles the main looper, checks the condition, then sleeps
        // 20 ms so other threads can post their answers.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void click(Activity a, int id) {
        // Idling after the click runs whatever the click handler posted before the next step.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after setText lets text watchers and posted updates, such as enabling a button, take
     * effect before the next check.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        // Returns the view's current text as a plain string, so blank or spanned text compares by
        // its characters.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
