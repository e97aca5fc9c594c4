/*
 * Robolectric tests of SqliteWrapper persistence. Each test sets a key and a fresh user id, writes
 * through the wrapper, then nulls both static instances so getInstance opens the store anew, as a
 * new process would. One test checks chat log deduplication, ordering, the room post id and unread
 * counts. The other checks that settings default to enabled and keep a stored value.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The local store of a login (J116): chat logs and settings are written through
 * SqliteWrapper and read back after the app's store is opened anew, as after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SqliteWrapperTest {

    private Context context;

    @Before
    public void login() {
        context = RuntimeEnvironment.getApplication();
        // The key a login hands over (LoginLogic.saveSqlitePassword / SqlitePassCallback).
        SqliteWrapper.sqlitePassword = "login-key";
        // The nanoTime remainder varies the id between runs, e.g. a remainder of 4321 gives user
        // 5321.
        MainUserData.getInstance().setUserId(1000L + (System.nanoTime() % 100000L));
        restart();
    }

    /** A new process: no wrapper and no open helper yet; the key comes back with the login info. */
    private SqliteWrapper restart() {
        // Both static instances are nulled so getInstance cannot hand back the previous wrapper or
        // helper.
        SqliteWrapper.instance = null;
        SqliteWrapper.DatabaseHelper.instance = null;
        return SqliteWrapper.getInstance();
    }

    @Test
    public void chatLogsAreKeptAcrossRestartAndMarkedRead() {
        long me = MainUserData.getInstance().userId;
        SqliteWrapper store = SqliteWrapper.getInstance();
        store.addRoomData(context, room(81L, "Kitchen", 0));
        store.addChatData(context, ChatLogData.create(81L, 1, 1, 501L, "Aki", 1000L, "it's me"));
        store.addChatData(context, ChatLogData.create(81L, 2, 1, me, "Me", 2000L, "hi Aki"));
        // The same post arriving twice is stored once.
        store.addChatData(context, ChatLogData.create(81L, 1, 1, 501L, "Aki", 1000L, "it's me"));

        store = restart();
        ArrayList<ChatLogData> logs = store.getChatLogs(context, 81L, 30L, -1L, -1L);
        // Three adds with one repeat leave two logs, the one at time 1000 before the one at 2000.
        assertEquals(2, logs.size());
        assertEquals("it's me", logs.get(0).getPostContent());
        assertEquals("hi Aki", logs.get(1).getPostContent());
        // The room's post id is the highest stored one, 2.
        assertEquals(2, store.getRoomPostId(context, 81L));
        // Only the other sender's post counts as unread; the post sent by me does not.
        assertEquals(1, store.getUnreadChatCount(context, me));

        // Marking post 1 of room 81 read brings the count to 0, and the change survives another
        // restart.
        store.markChatLogRead(context, 81L, 1);
        assertEquals(0, restart().getUnreadChatCount(context, me));
    }

    @Test
    public void settingsDefaultOnAndKeepTheirValue() {
        SqliteWrapper store = SqliteWrapper.getInstance();
        // No key is stored yet, but the next line reads it as enabled, so absent settings default
        // to on.
        assertFalse(store.hasSystemSettingKey(context, "GcmAll"));
        assertTrue(store.isSystemSettingEnabled(context, "GcmAll"));
        store.setSystemSettingValue(context, "GcmAll", false);

        store = restart();
        assertFalse(store.isSystemSettingEnabled(context, "GcmAll"));
        // An unknown room id yields null.
        assertNull(store.getDetailRoomData(context, 999L));
    }

    private static DetailRoomData room(long id, String name, int position) {
        // Only the id, name and position vary; the second argument is "id" plus the id, e.g.
        // "id81".
        return new DetailRoomData(id, "id" + id, name, 1, 0, -1, 0L, "", false, false, false, false, "", "",
                0, 0, position, -1, 0);
    }
}
