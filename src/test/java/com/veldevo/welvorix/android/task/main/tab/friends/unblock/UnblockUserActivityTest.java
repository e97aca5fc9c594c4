package com.veldevo.welvorix.android.task.main.tab.friends.unblock;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.idle;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.db.SqliteWrapper;
import app.net.ApiEndpoints;
import app.net.TestServer;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.UserData;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J35: the blocked-users list shows whom I blocked, and its button unblocks them on the server and here. */
@RunWith(RobolectricTestRunner.class)
public class UnblockUserActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // before the app loads ApiEndpoints, which reads the server's address once
        server();
    }

    @Test
    public void aBlockedUserIsListedAndUnblocked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long ivy = register("ivy35", "Ivy");
        long jack = register("jack35", "Jack");
        login(jack);
        TestServer.post(ApiEndpoints.BLOCK_USER, new JSONObject().put("user_id", jack).put("target_id", ivy).put("block", true));
        SqliteWrapper.getInstance().addFriendData(context, new UserData(ivy, "Ivy", "", "", 1));
        SqliteWrapper.getInstance().setBlockFlag(context, ivy, true);

        // Opened as MainTabActivity opens it (scene UNBLOCK): no extras.
        UnblockUserActivity screen = Robolectric.buildActivity(UnblockUserActivity.class,
                new Intent().setClassName(context, UnblockUserActivity.class.getName())).setup().get();
        ListView list = screen.findViewById(R.id.unblockUserList);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Ivy", ((UserData) list.getAdapter().getItem(0)).getName());

        list.getAdapter().getView(0, null, list).findViewById(R.id.unlockButton).performClick();
        idle();
        screen.dialog.findViewById(R.id.positiveButton).performClick();
        await(() -> !server().data.users.get(jack).blocks.contains(ivy));
        await(() -> list.getAdapter().getCount() == 0);
        assertFalse(SqliteWrapper.getInstance().isFriendBlocked(context, ivy));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.unblockUserEmpty).getVisibility());
    }
}
