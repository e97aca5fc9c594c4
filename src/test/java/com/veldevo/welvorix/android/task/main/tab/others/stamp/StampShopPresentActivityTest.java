/*
 * Checks giving a stamp to a friend. The giver and the receiver are made friends in both
 * directions directly in the server's data. The test then walks shop, detail and present screen
 * through the running app and picks the first friend. The server's check dialog is confirmed, and
 * after the completion dialog the receiver must own stamp 1 on the server.
 */
package com.veldevo.welvorix.android.task.main.tab.others.stamp;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainScreenTestSupport;
import com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.StampShopDetailActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.gift.StampShopPresentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J100: a stamp goes to the chosen friend after the server's check and the user's confirmation. */
@RunWith(RobolectricTestRunner.class)
public class StampShopPresentActivityTest {
    /**
     * The helper opens each screen from the one before and closes them all after the test.
     */
    private final MainScreenTestSupport screens = new MainScreenTestSupport();

    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @After
    public void closeScreens() {
        screens.close();
    }

    @Test
    public void givesAStampToTheChosenFriend() throws Exception {
        long taker = register("taker100", "Taker");
        long giver = register("giver100", "Giver");
        // Friendship is written both ways straight into the server's user data, so the present
        // screen's friend list includes the receiver.
        server().data.users.get(giver).friends.add(taker);
        server().data.users.get(taker).friends.add(giver);
        StampShopActivity shop = screens.fromOthersTab(screens.start("giver100", giver), StampShopActivity.class);
        // Five rows are a banner, a title, and three stamps, as in StampShopActivityTest.
        await(() -> shop.stampAdapter.getCount() == 5);
        // Hello, free
        shop.stampListView.performItemClick(MainScreenTestSupport.row(shop.stampListView, 2), 2, 2);
        // next returns the activity the shop just started, so the detail gets the stamp chosen by
        // the click.
        StampShopDetailActivity detail = screens.next(shop, StampShopDetailActivity.class);
        detail.findViewById(R.id.presentButton).performClick();
        StampShopPresentActivity present = screens.next(detail, StampShopPresentActivity.class);

        // The friend adapter exists only after the friend list has come back from the server.
        await(() -> present.friendAdapter != null);
        ListView friends = present.findViewById(R.id.friendListView);
        // The receiver is the giver's only friend, so row 0 is the receiver.
        friends.performItemClick(MainScreenTestSupport.row(friends, 0), 0, 0);
        present.findViewById(R.id.decisionButton).performClick();
        // the server has checked the gift: the user confirms it
        await(() -> present.dialog != null);
        // The first dialog's title must be the check title; title reads it from the app dialog.
        assertEquals(present.getString(R.string.stamp_present_regist_check_title), FriendsTestSupport.title(present.dialog));
        present.dialog.findViewById(R.id.positiveButton).performClick();
        // The positive button sends the gift, and the test waits for the completion dialog that
        // replaces the check.
        await(() -> present.dialog != null);
        assertEquals(present.getString(R.string.stamp_present_regist_complete_title), FriendsTestSupport.title(present.dialog));
        // Stamp 1 is the free stamp at shop row 2, stored on the server as a long.
        assertTrue(server().data.users.get(taker).stamps.contains(1L));
    }
}
