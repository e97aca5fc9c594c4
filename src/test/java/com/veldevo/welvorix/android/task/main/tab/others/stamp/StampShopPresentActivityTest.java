package com.veldevo.welvorix.android.task.main.tab.others.stamp;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import app.net.ApiEndpoints;
import app.net.TestServer;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.gift.StampShopPresentActivity;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J100: a stamp goes to the chosen friend after the server's check and the user's confirmation. */
@RunWith(RobolectricTestRunner.class)
public class StampShopPresentActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @Test
    public void givesAStampToTheChosenFriend() throws Exception {
        long friend = register("taker100", "Taker");
        login(register("giver100", "Giver"));
        StampDetailLogic logic = new StampDetailLogic();
        logic.setStamp(new StampData(1, "Hello", 4, 0, "Greetings", "Studio A"));
        logic.setFriendList(new ArrayList<>(Arrays.asList(new UserData(friend, "Taker", "", "hi", 1))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StampShopPresentActivity.class)
                .putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(logic));
        StampShopPresentActivity present = Robolectric.buildActivity(StampShopPresentActivity.class, intent).setup().get();

        await(() -> present.friendAdapter != null);
        ListView friends = present.findViewById(R.id.friendListView);
        friends.performItemClick(present.friendAdapter.getView(0, null, friends), 0, 0);
        present.findViewById(R.id.decisionButton).performClick();
        await(() -> present.dialog != null);
        present.dialog.findViewById(R.id.positiveButton).performClick();
        await(() -> present.dialog != null);

        JSONObject owned = TestServer.post(ApiEndpoints.STAMP_LIST, new JSONObject().put("user_id", friend));
        assertEquals(1, StampData.fromJSONArray(owned.getJSONArray("data"))[0].getId());
    }
}
