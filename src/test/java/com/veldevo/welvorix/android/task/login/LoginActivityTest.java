/*
 * Robolectric tests walk LoginActivity through its welcome, terms, phone, code, registration,
 * login, failed-login, new-password, moving and invite-link screens against one in-process
 * AppServer from TestServer.get(). Before each test newProcess clears the static login and store
 * objects, and start() builds the activity from a loaded LoginLogic registered in LogicManager.
 * The click, type and link helpers act on the current activity's views and idle the main looper
 * after each action. Server answers arrive on other threads, so waitFor and waitForScreen keep
 * idling the looper and polling, failing after 10 s with the screen and any dialog text.
 * Verification codes are read from posted notifications: notifiedCodes snapshots them before the
 * number is sent and newCode picks the single new one; seedUser writes accounts straight into the
 * server's data.
 */
package com.veldevo.welvorix.android.task.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.TestServer;
import app.ui.common.ClickableLinkSpan;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.util.AppUtils;
import app.welvorix.callback.LogicManager;
import appserver.AppServer;
import appserver.ServerData;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.LoginLogic.SCREEN;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J08–J15: the login and registration screens of LoginActivity, driven through their own views
 * against the server replacement. Phone numbers are verified with the code the Firebase stand-in
 * sends as a notification, or with the server's SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * One server for the whole class: data left by one test is seen by the later ones, so the
     * tests here each use their own phone numbers and login IDs.
     */
    private static AppServer server;
    /**
     * Replaced by each start call; every helper reads this field, so it acts on the most recently
     * started screen.
     */
    private LoginActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once for the class, before any activity is built.
        server = TestServer.get();
    }

    /** Each test is a fresh install: no login kept in the process and no open local store. */
    @Before
    public void newProcess() {
        // Clearing these static fields means no login or open store from an earlier test carries
        // over; twoUsersRegisterAndEachLogsIn also calls this method mid-test to stand for another
        // phone.
        VersionCheckListenerManager.setLogin(null, null);
        MainUserData.instance = null;
        SqliteWrapper.instance = null;
        SqliteWrapper.DatabaseHelper.instance = null;
        SqliteWrapper.sqlitePassword = null;
    }

    // ---- J08 ----

    @Test
    public void termsMustBeAcceptedAndTheirTextsComeFromTheServer() {
        start(null);
        click(R.id.login_create_new_button);
        assertEquals(SCREEN.TERMS_OF_USE_AGREEMENT, activity.screen);
        // The continue button stays disabled until the terms checkbox is ticked.
        assertFalse(activity.findViewById(R.id.auth_button).isEnabled());
        click(R.id.login_terms_of_use_permit);
        assertTrue(activity.findViewById(R.id.auth_button).isEnabled());

        // The terms link is a clickable span inside the text, so it is tapped through clickLink
        // rather than performClick.
        clickLink(R.id.btn_login_terms_of_use_permit);
        assertEquals(SCREEN.TERMS_OF_USE_AND_PRIVACY_POLICY, activity.screen);
        // two requests: each text arrives on its own
        waitFor(() -> text(R.id.textViewPrivacyPolicy).startsWith("Privacy policy")
                && text(R.id.textViewTermsOfUse).startsWith("Terms of use"));

        // Back returns to the agreement with the tick kept, as the next click on auth_button moves
        // on without ticking again.
        activity.onBackPressed();
        assertEquals(SCREEN.TERMS_OF_USE_AGREEMENT, activity.screen);
        click(R.id.auth_button);
        assertEquals(SCREEN.INPUT_PHONE_NUMBER, activity.screen);
    }

    // ---- J09 ----

    @Test
    public void phoneIsVerifiedByTheSentCodeOrBySmsFromTheServer() throws Exception {
        start(null);
        toPhoneNumberScreen(R.id.login_create_new_button);
        // Snapshot taken before the number is sent, so newCode can pick out the code this request
        // produced.
        Set<String> before = notifiedCodes();
        type(R.id.login_input_phone_number, "09012340009");
        click(R.id.auth_button);
        // The typed national number is stored in international form: the leading 0 of 09012340009
        // becomes +81.
        assertEquals("+819012340009", activity.phoneNumber);
        waitForScreen(SCREEN.INPUT_SMS_VERIFY_CODE);
        String firebaseCode = newCode(before);

        // a wrong code is refused with the app's message
        type(R.id.login_sms_password, firebaseCode.equals("000000") ? "111111" : "000000");
        click(R.id.auth_button);
        waitFor(() -> activity.errorDialog != null);
        assertEquals(activity.getString(R.string.login_sms_code_error_message), dialogText(R.id.message));
        // The error dialog is closed before the next step so later dialog lookups find the new
        // dialog.
        dialogClick(R.id.positiveButton);

        // the code is sent again by SMS through the server, which also checks it
        endCountdown();
        click(R.id.resend_button);
        dialogClick(R.id.positiveButton);
        // Waits both for the server's outgoing SMS and for the app to hold its own smsVerifyCode,
        // meaning the code is now checked through the server.
        waitFor(() -> !server.data.outgoing("sms").isEmpty() && !activity.loginLogic3.smsVerifyCode.isEmpty());
        // Kept so the last entry, the latest SMS, can be compared with the voice call and typed
        // in.
        List<ServerData.Outgoing> sms = server.data.outgoing("sms");

        // or the server calls the phone and reads the same code
        endCountdown();
        assertTrue(activity.findViewById(R.id.call_button).isEnabled());
        click(R.id.call_button);
        dialogClick(R.id.positiveButton);
        // After the call request the call button is disabled again and the countdown shows, so a
        // new wait has started.
        waitFor(() -> !server.data.outgoing("voice").isEmpty() && !activity.findViewById(R.id.call_button).isEnabled()
                && activity.findViewById(R.id.count_down_text).getVisibility() == View.VISIBLE);
        // The voice call carries the same code as the latest SMS.
        assertEquals(sms.get(sms.size() - 1).data.getString("code"),
                server.data.outgoing("voice").get(server.data.outgoing("voice").size() - 1).data.getString("code"));
        // The server's code is typed instead of the notified one; smsType then records that the
        // server route was used.
        type(R.id.login_sms_password, sms.get(sms.size() - 1).data.getString("code"));
        click(R.id.auth_button);
        waitForScreen(SCREEN.REGIST_USER_INFO);
        assertEquals(LoginLogic.SMS.TWILIO, activity.loginLogic3.smsType);
    }

    // ---- J10 ----

    @Test
    public void loginIdAndPasswordAreCheckedAsTyped() throws Exception {
        // The existing account whose ID later shows as taken.
        seedUser("taken001", "12345678", "+819012340010");
        start(null);
        toPhoneNumberScreen(R.id.login_create_new_button);
        // A number with no account, so verification leads to the registration screen.
        verifyPhone("+819012340011");
        waitForScreen(SCREEN.REGIST_USER_INFO);
        Button done = (Button) activity.findViewById(R.id.login_input_complete);
        assertFalse(done.isEnabled());

        // The five-character ID "new01" gets the too-short message; the eight-character "new00010"
        // later passes.
        type(R.id.login_regist_login_id, "new01");
        assertEquals(activity.getString(R.string.login_login_id_not_enough_abstract), text(R.id.login_regist_login_id_error));
        // A four-digit password gets the error text and keeps the button disabled.
        type(R.id.login_regist_password, "1234");
        assertEquals(activity.getString(R.string.login_auth_failure_abstract), text(R.id.login_regist_password_error));
        assertFalse(done.isEnabled());

        // the server's answer for the prefix "TAKE" marks the ID as taken while it is typed
        type(R.id.login_regist_login_id, "TAKE");
        // The server returns taken IDs for the typed prefix and the app keeps them upper-cased, so
        // "taken001" is held as "TAKEN001".
        waitFor(() -> activity.loginLogic3.forbiddenLoginIds.contains("TAKEN001"));
        // "Taken001" is reported as a duplicate of the stored "TAKEN001", so the match ignores
        // case.
        type(R.id.login_regist_login_id, "Taken001");
        assertEquals(activity.getString(R.string.login_login_id_duplicate_abstract), text(R.id.login_regist_login_id_error));

        type(R.id.login_regist_login_id, "new00010");
        type(R.id.login_regist_password, "12345678");
        type(R.id.login_regist_second_password, "12345678");
        // A valid ID hides its error as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_regist_login_id_error).getVisibility());
        assertTrue(done.isEnabled());
        click(R.id.login_input_complete);
        waitForScreen(SCREEN.REGIST_USER_NAME);
        ServerData.User user = server.data.byLoginId("new00010");
        // The server stores the MD5 of the password, which TestServer.md5 reproduces.
        assertEquals(TestServer.md5("12345678"), user.password);
        assertEquals("new00010", activity.loginLogic3.getLoginInfo().getLoginId());
    }

    // ---- J11 ----

    @Test
    public void nameRegistrationFinishesTheAccount() throws Exception {
        // null means the activity is started without an invite link.
        registerUntilComplete("+819012340012", "name0012", "12345678", "Nami", null);
        assertEquals("Nami", server.data.byLoginId("name0012").name);
        assertEquals("Nami", MainUserData.getInstance().name);
        assertEquals("Nami", text(R.id.login_name));

        // the phone book is asked for before the main screen
        click(R.id.login_start);
        assertEquals(activity.getString(R.string.request_permission_contacts_force), dialogText(R.id.message));
        dialogClick(R.id.positiveButton);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted in the shadow and the result is handed to the activity by hand
        // with request code 3, since Robolectric does not call onRequestPermissionsResult itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertMainScreenStarted();
    }

    // ---- J12 ----

    @Test
    public void twoUsersRegisterAndEachLogsIn() throws Exception {
        // register grants READ_CONTACTS before tapping start, so no permission dialog stops either
        // account.
        register("+819012340021", "alice021", "11112222", "Alice");
        newProcess(); // Bob's phone
        register("+819012340022", "bob00022", "33334444", "Bob");

        newProcess(); // Alice's new phone
        // A wrong password on the verified number ends on the login failure screen.
        logIn("+819012340021", "alice021", "99998888");
        waitForScreen(SCREEN.LOGIN_FAILURE);
        // back on the login screen, the password typed before can be sent again as it stands
        activity.onBackPressed();
        waitForScreen(SCREEN.LOGIN_INPUT_USER_INFO);
        // The password typed before is still in the field and the login button is enabled for it.
        assertEquals("99998888", text(R.id.login_password));
        assertTrue(activity.findViewById(R.id.login_login_button).isEnabled());

        // logIn calls start again, so this is a fresh activity in the same process, without
        // calling newProcess.
        logIn("+819012340021", "alice021", "11112222");
        assertMainScreenStarted();
        // The logged-in user's id is the one the server gave the account.
        assertEquals(server.data.byLoginId("alice021").id, MainUserData.getInstance().userId);

        newProcess(); // Bob's new phone
        logIn("+819012340022", "bob00022", "33334444");
        assertMainScreenStarted();
        assertEquals(server.data.byLoginId("bob00022").id, MainUserData.getInstance().userId);
    }

    @Test
    public void aPhoneWithoutAccountIsOfferedRegistration() throws Exception {
        start(null);
        toPhoneNumberScreen(R.id.login_login_button);
        verifyPhone("+819012340019");
        // The login path with a number the server does not know leads to the phone-number error,
        // which names the number.
        waitForScreen(SCREEN.ERROR_PHONE_NUMBER);
        assertTrue(text(R.id.login_error_phone_number_abstract).contains("+819012340019"));
        // From there "new user" goes straight to the registration form, with no second pass
        // through the terms or the code.
        click(R.id.login_create_new_button);
        assertEquals(SCREEN.REGIST_USER_INFO, activity.screen);
    }

    @Test
    public void aTooShortPasswordCannotBeSent() throws Exception {
        seedUser("short013", "12345678", "+819012340013");
        start(null);
        toPhoneNumberScreen(R.id.login_login_button);
        verifyPhone("+819012340013");
        waitForScreen(SCREEN.LOGIN_INPUT_USER_INFO);
        // After verification the login ID is filled in from the account found by the phone number.
        assertEquals("short013", text(R.id.login_login_id));
        // Seven characters keep the login button disabled, and so does an empty field.
        type(R.id.login_password, "1234567");
        assertFalse(activity.findViewById(R.id.login_login_button).isEnabled());
        type(R.id.login_password, "");
        assertFalse(activity.findViewById(R.id.login_login_button).isEnabled());
    }

    // ---- J13 ----

    @Test
    public void aForgottenPasswordIsReplacedAndLogsIn() throws Exception {
        ServerData.User user = seedUser("forgot14", "12345678", "+819012340014");
        // The seeded password is 12345678, so this attempt fails.
        logIn("+819012340014", "forgot14", "87654321");
        waitForScreen(SCREEN.LOGIN_FAILURE);

        clickLink(R.id.login_forget);
        // The forgotten-password link leads to a screen showing a newly issued password.
        waitForScreen(SCREEN.CREATE_NEW_PASSWORD);
        String newPassword = text(R.id.newPassword);
        // The new password is ten digits, and the server already holds its MD5 when the screen
        // shows it.
        assertTrue(newPassword.matches("[0-9]{10}"));
        assertEquals("forgot14", text(R.id.loginId));
        assertEquals(TestServer.md5(newPassword), user.password);

        // The login button on this screen logs in with the new password, with nothing typed.
        click(R.id.login_login_button);
        assertMainScreenStarted();
        assertEquals(user.id, MainUserData.getInstance().userId);
    }

    // ---- J14 ----

    @Test
    public void aMovingIdLogsInOnTheNewDevice() throws Exception {
        ServerData.User user = seedUser("moving15", "12345678", "+819012340015");
        // The moving ID is issued directly through the server's one-time-ID endpoint for the
        // seeded user.
        JSONObject issued = TestServer.post(ApiEndpoints.ONE_TIME_ID, new JSONObject().put("user_id", user.id).put("type", 1));
        String movingId = issued.getJSONObject("data").getString("oneTimeId");

        start(null);
        toPhoneNumberScreen(R.id.login_login_button);
        verifyPhone("+819012340015");
        waitForScreen(SCREEN.LOGIN_INPUT_USER_INFO);
        // The password is typed before going to the moving screen, which shows it together with
        // the login ID.
        type(R.id.login_password, "12345678");
        click(R.id.login_moving_button);
        assertEquals(SCREEN.MOVING, activity.screen);
        assertEquals("moving15", text(R.id.login_id));
        assertEquals("12345678", text(R.id.password));
        type(R.id.moving_id, movingId);
        click(R.id.login_back_login);
        // The moving logic holds the typed ID in roomKey once the server accepts it, and the user
        // is logged in by then.
        waitFor(() -> movingId.equals(activity.movingLogic.roomKey));
        assertEquals(user.id, MainUserData.getInstance().userId);
        assertNotNull(activity.movingLogic.pollTimer);
        // The poll timer is cancelled so it does not keep running after the test.
        activity.movingLogic.pollTimer.cancel();
    }

    // ---- J15 ----

    @Test
    public void theInviteCodeOfTheLinkIsSubmittedAfterRegistration() throws Exception {
        ServerData.User inviter = seedUser("invite16", "12345678", "+819012340016");
        // An invite code issued by the server for the inviter's account.
        String code = TestServer.post(ApiEndpoints.inviteEndpoint, new JSONObject().put("user_id", inviter.id))
                .getJSONObject("data").getString("invite_code");

        // The link carries the invite code as invid and a session as sid; start sets it as the
        // intent's data.
        register("+819012340017", "invited17", "12345678", "Ivy",
                Uri.parse("welvorix://inviteaccount?invid=" + code + "&sid=s1"));
        assertMainScreenStarted();
        // The server lists the new account among the inviter's invited users, so the code from the
        // link was submitted after registration.
        assertTrue(inviter.invited.contains(server.data.byLoginId("invited17").id));
    }

    // ---- helpers ----

    /** Starts the login screens as WelcomeActivity hands over to them. */
    private void start(Uri data) {
        // The logic is loaded and registered in LogicManager, and the handle it returns is the
        // "login_logic" extra the activity reads.
        LoginLogic logic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
        logic.load();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("login_logic", LogicManager.instance.registerLogic(logic));
        if (data != null) {
            intent.setData(data);
        }
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void register(String phone, String loginId, String password, String name) throws Exception {
        // The same registration without an invite link.
        register(phone, loginId, password, name, null);
    }

    private void register(String phone, String loginId, String password, String name, Uri data) throws Exception {
        registerUntilComplete(phone, loginId, password, name, data);
        // Granting READ_CONTACTS first lets the start tap go straight on, skipping the dialog that
        // nameRegistrationFinishesTheAccount checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(R.id.login_start);
    }

    /** Registers through the screens up to the registration complete screen. */
    private void registerUntilComplete(String phone, String loginId, String password, String name, Uri data) throws Exception {
        start(data);
        toPhoneNumberScreen(R.id.login_create_new_button);
        verifyPhone(phone);
        waitForScreen(SCREEN.REGIST_USER_INFO);
        // The password is typed twice because the form has a confirmation field.
        type(R.id.login_regist_login_id, loginId);
        type(R.id.login_regist_password, password);
        type(R.id.login_regist_second_password, password);
        click(R.id.login_input_complete);
        waitForScreen(SCREEN.REGIST_USER_NAME);
        type(R.id.login_regist_name, name);
        click(R.id.login_input_complete);
        // The complete screen is recognised by its start button view, not by a screen value.
        waitFor(() -> activity.findViewById(R.id.login_start) != null);
        assertEquals(loginId, text(R.id.login_login_id));
    }

    private void logIn(String phone, String loginId, String password) throws Exception {
        start(null);
        toPhoneNumberScreen(R.id.login_login_button);
        verifyPhone(phone);
        waitForScreen(SCREEN.LOGIN_INPUT_USER_INFO);
        assertEquals(loginId, text(R.id.login_login_id));
        type(R.id.login_password, password);
        click(R.id.login_login_button);
    }

    /** From the welcome screen, by "new user" (through the terms) or by "log in". */
    private void toPhoneNumberScreen(int welcomeButton) {
        click(welcomeButton);
        // Only "new user" passes through the terms, which must be ticked and accepted; "log in"
        // goes straight to the number.
        if (welcomeButton == R.id.login_create_new_button) {
            click(R.id.login_terms_of_use_permit);
            click(R.id.auth_button);
        }
        assertEquals(SCREEN.INPUT_PHONE_NUMBER, activity.screen);
    }

    /** Types the number, then the code the phone received. */
    private void verifyPhone(String phone) {
        Set<String> before = notifiedCodes();
        type(R.id.login_input_phone_number, phone);
        click(R.id.auth_button);
        waitForScreen(SCREEN.INPUT_SMS_VERIFY_CODE);
        // newCode fails unless exactly one new notification code appeared since the snapshot.
        type(R.id.login_sms_password, newCode(before));
        click(R.id.auth_button);
    }

    private ServerData.User seedUser(String loginId, String password, String phone) throws Exception {
        ServerData.User user = server.data.newUser();
        user.loginId = loginId;
        user.password = TestServer.md5(password);
        // The phone is stored in the form the app's getHashedTextEncrypter produces, which is how
        // these tests let the server find the account by a verified number.
        user.phone = AppUtils.welvorixNative.getHashedTextEncrypter(phone);
        user.name = loginId;
        return user;
    }

    /** The codes the phone has received as notifications so far. */
    private static Set<String> notifiedCodes() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> codes = new HashSet<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The first six characters of each notification text are taken as the code; the set
            // merges repeats.
            codes.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().substring(0, 6));
        }
        return codes;
    }

    private static String newCode(Set<String> before) {
        Set<String> codes = notifiedCodes();
        codes.removeAll(before);
        // A code equal to one already notified would not count as new, and two new codes also
        // fail.
        assertEquals(1, codes.size());
        return codes.iterator().next();
    }

    private void assertMainScreenStarted() {
        // The activity finishing shows it has handed over to the next screen.
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips started intents until one for a class ending in .MainTabActivity; when none is
        // left next is null and the assertion below fails.
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().endsWith(".MainTabActivity"))) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        // The default -1 shows whether the main screen received a "login_logic" handle.
        assertTrue(next.getIntExtra("login_logic", -1) != -1);
    }

    /** As if the 15 s before a new code may be asked for had passed. */
    private void endCountdown() {
        // Back-dated 20 s, more than the 15 s wait, so a new code may be asked for.
        activity.lastSmsSentTime = System.currentTimeMillis() - 20000;
        // Binding the countdown again makes the view read the back-dated time and enable the
        // buttons now instead of when the timer fires.
        LoginActivity.bindCountdownView(activity, (TextView) activity.findViewById(R.id.count_down_text),
                (Button) activity.findViewById(R.id.resend_button), (Button) activity.findViewById(R.id.call_button));
    }

    private void waitForScreen(final SCREEN screen) {
        waitFor(() -> activity.screen == screen);
    }

    /** Runs the main looper until the condition holds; server answers come on other threads. */
    private void waitFor(BooleanSupplier condition) {
        // Ten seconds in all, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check lets callbacks posted to the main thread by server answers
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The failure message names the screen and, if a dialog is open, its text.
                throw new AssertionError("timed out on screen " + activity.screen
                        + (activity.errorDialog != null ? ", dialog: " + dialogText(R.id.message) : ""));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets work the click posted to the main thread run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Idling after setText lets text watchers' posted work, such as the error texts, run
        // first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the first link of a text, as LinkTouchMethod does on a tap. */
    private void clickLink(int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Finds link spans over the whole text; spans[0] throws if the text holds none.
        ClickableLinkSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableLinkSpan.class);
        spans[0].onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText(int id) {
        // Needs an open errorDialog; it throws if there is none.
        return ((TextView) activity.errorDialog.findViewById(id)).getText().toString();
    }

    private void dialogClick(int id) {
        activity.errorDialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
