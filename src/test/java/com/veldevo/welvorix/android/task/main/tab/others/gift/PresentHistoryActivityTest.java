/*
 * Checks the gift history screen's two tabs. A gift from another account to the logged-in user is
 * written straight to the server. The screen then loads it as received history with the giver as
 * presenter, and switching to the sent tab shows that this user gave nothing.
 */
package com.veldevo.welvorix.android.task.main.tab.others.gift;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;

import app.net.ApiEndpoints;
import app.net.TestServer;

import com.veldevo.welvorix.android.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J103: the gift history lists the stamps received and, on the other tab, the stamps given. */
@RunWith(RobolectricTestRunner.class)
public class PresentHistoryActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @Test
    public void listsReceivedAndGivenStamps() throws Exception {
        long giver = register("giver103", "Giver");
        long me = register("taker103", "Taker");
        login(me);
        // The gift goes straight to the server's gift endpoint with stamp 1, without any UI, so
        // the history screen finds one received entry when it loads.
        TestServer.post(ApiEndpoints.giftEndpoint, new JSONObject().put("purchaser_id", giver).put("receiver_id", me).put("stamp_id", 1));
        PresentHistoryActivity history = Robolectric.buildActivity(PresentHistoryActivity.class).setup().get();

        await(() -> history.historyAdapter.getCount() == 1);
        // getPresenterId must be the giver's id, which shows the row belongs to the received side.
        assertEquals(giver, history.historyAdapter.getItem(0).getPresenterId());
        ((RadioButton) history.findViewById(R.id.historySentButton)).setChecked(true);
        // Checking the sent button reloads the adapter with no await, so the sent list must
        // already be empty right after the switch.
        assertEquals(0, history.historyAdapter.getCount());
    }
}
