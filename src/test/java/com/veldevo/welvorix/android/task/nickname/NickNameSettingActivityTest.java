/*
 * Checks the nickname screen against the local store. User 7601 gets friend 7602, named Kenta, and
 * then the screen is opened again and again for that friend. Each save must reach the store and
 * show up the next time the screen opens, and saving an empty name brings back the friend's own
 * name. Before each test, the static login, main-user and database instances are cleared, so
 * nothing an earlier test opened is reused.
 */
package com.veldevo.welvorix.android.task.nickname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.db.SqliteWrapper;
import app.model.VersionCheckListenerManager;
import app.net.TestServer;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J36: a nickname given to a friend is kept for the logged-in user, and changed on a second visit.
 */
@RunWith(RobolectricTestRunner.class)
public class NickNameSettingActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // the app's requests at start go to the server replacement on this machine
        TestServer.get();
    }

    /** A fresh install: no login kept in the process and no open local store. */
    @Before
    public void newProcess() {
        // Every static holder is nulled, including the store password, so the test must set
        // sqlitePassword again before the store is first reached.
        VersionCheckListenerManager.setLogin(null, null);
        MainUserData.instance = null;
        SqliteWrapper.instance = null;
        SqliteWrapper.DatabaseHelper.instance = null;
        SqliteWrapper.sqlitePassword = null;
    }


    @Test
    public void theNicknameIsSavedThenChanged() {
        Context context = RuntimeEnvironment.getApplication();
        // The password and the user id are set before getInstance() and addFriendData(), so the
        // store is opened under this password and the friend is added for user 7601.
        SqliteWrapper.sqlitePassword = "login-key";
        MainUserData.getInstance().setUserId(7601L);
        // Kenta is the friend's own name; the screen shows it whenever no nickname is saved.
        SqliteWrapper.getInstance().addFriendData(context, new UserData(7602L, "Kenta", "", "", 0));

        NickNameSettingActivity activity = open();
        assertEquals("Kenta", text(activity, R.id.nickNameEdit));
        ((EditText) activity.findViewById(R.id.nickNameEdit)).setText("Ken's pal");
        // The counter shows typed length over the limit: "Ken's pal" is 9 characters, so it reads
        // 9/80.
        assertEquals("9/80", text(activity, R.id.nickNameLimit));
        activity.findViewById(R.id.saveButton).performClick();
        // Saving ends the screen, and the saved value is then read straight from the store.
        assertTrue(activity.isFinishing());
        assertEquals("Ken's pal", SqliteWrapper.getInstance().getNickName(context, 7602L, true));

        activity = open();
        // A new screen opened after the save must start from the saved nickname, not the friend's
        // own name.
        assertEquals("Ken's pal", text(activity, R.id.nickNameEdit));
        ((EditText) activity.findViewById(R.id.nickNameEdit)).setText("K");
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals("K", SqliteWrapper.getInstance().getNickName(context, 7602L, true));

        // cleared, the friend's own name comes back; a nickname typed over it is kept again
        activity = open();
        ((EditText) activity.findViewById(R.id.nickNameEdit)).setText("");
        // Saving an empty field removes the nickname; the next open shows "Kenta" again.
        activity.findViewById(R.id.saveButton).performClick();
        activity = open();
        assertEquals("Kenta", text(activity, R.id.nickNameEdit));
        ((EditText) activity.findViewById(R.id.nickNameEdit)).setText("Kenny");
        activity.findViewById(R.id.saveButton).performClick();
        // open() builds a new activity every time; the earlier instances are left as they are.
        assertEquals("Kenny", text(open(), R.id.nickNameEdit));
    }

    /**
     * Runs the full setup (create, start, resume) for friend 7602, the one added in the test, so
     * the field is filled before it is read.
     */
    private static NickNameSettingActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NickNameSettingActivity.class)
                .putExtra("target_user_id", 7602L);
        return Robolectric.buildActivity(NickNameSettingActivity.class, intent).setup().get();
    }

    private static String text(NickNameSettingActivity activity, int id) {
        // Works for both labels and the edit field, since EditText is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
