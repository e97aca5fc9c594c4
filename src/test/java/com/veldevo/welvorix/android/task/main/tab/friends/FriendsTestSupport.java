/*
 * Helpers shared by the friend, invitation, add-friend and report tests. Accounts are created and
 * befriended by posting straight to the test server, while login only sets the app's local state.
 * A test therefore registers its accounts first and logs in before it opens a screen. await and
 * idle run the Robolectric main looper so that server replies queued for the UI are delivered.
 */
package com.veldevo.welvorix.android.task.main.tab.friends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.net.ApiEndpoints;
import app.net.TestServer;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.concurrent.Callable;

import appserver.AppServer;

import org.json.JSONObject;

/** Named accounts on the server replacement, logging the app in as one of them, and the dialogs the friend screens show. */
public final class FriendsTestSupport {
    private FriendsTestSupport() {
    }

    /** A new account with a display name, as registration leaves it. */
    public static long register(String loginId, String name) throws Exception {
        // Makes sure the test server is there before the first request is posted.
        TestServer.get();
        // The password goes out hashed with TestServer.md5; the reply's data holds the new user,
        // whose id is returned.
        JSONObject reply = TestServer.post(ApiEndpoints.LOGIN_ID_AUTH, new JSONObject().put("login_id", loginId)
                .put("password", TestServer.md5("pw")).put("phone_number", "h:" + loginId).put("uuid", loginId));
        // The display name is set by a second request after the account exists.
        TestServer.post(ApiEndpoints.REGIST_NAME, new JSONObject().put("login_id", loginId).put("name", name));
        return UserData.fromJSON(reply.getJSONObject("data")).getId();
    }

    /** Two accounts become friends on the server, each having asked the other. */
    public static void befriend(long a, long b) throws Exception {
        TestServer.post(ApiEndpoints.ADD_FRIEND, new JSONObject().put("user_id", a).put("friend_id", b));
        // One request in each direction; as the keyword test shows, answering a pending request
        // with one back makes the two friends.
        TestServer.post(ApiEndpoints.ADD_FRIEND, new JSONObject().put("user_id", b).put("friend_id", a));
    }

    /**
     * The app is logged in as this account (its own store, no dialog left from the last one).
     */
    public static void login(long userId) {
        // Sets the key the local SQLite store is opened with.
        SqliteWrapper.sqlitePassword = "login-key";
        MainUserData.getInstance().setUserId(userId);
        // A user dialog left from the previous account is dismissed, so userDialog() only finds
        // dialogs opened after this login.
        CommonVariable.getInstance().dialogHolder.dismiss();
    }

    public static AppServer server() throws Exception {
        // The tests call this in @BeforeClass and reach the server's data through it.
        return TestServer.get();
    }

    /** Runs the main looper until the server's answers have reached the screen. */
    public static void await(Callable<Boolean> done) throws Exception {
        // Up to 400 rounds of draining the looper and sleeping 25 ms, about 10 seconds of sleep in
        // all, ending as soon as the condition holds.
        for (int i = 0; i < 400 && !done.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        // Fails the test if the condition still does not hold when the rounds run out.
        assertTrue(done.call());
    }

    public static void idle() {
        // Runs every task already queued on the main looper, such as callbacks posted with server
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user dialog CommonVariable shows (null when none). */
    public static Dialog userDialog() {
        return CommonVariable.getInstance().dialogHolder.dialog;
    }

    public static String text(Dialog dialog, int id) {
        // The view with this id must be a TextView inside the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The title of an app dialog (normal_dialog). */
    public static String title(Dialog dialog) {
        return text(dialog, R.id.title);
    }
}
