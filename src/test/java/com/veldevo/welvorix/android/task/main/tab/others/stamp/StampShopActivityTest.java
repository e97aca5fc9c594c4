/*
 * Checks the stamp shop list and its hand-off to a stamp's detail. A StampDetailLogic is
 * registered with LogicManager and its key goes into the launch intent, so the shop and the test
 * share that one object. After the server's stamps load, the list holds a campaign banner, a
 * title, and three stamps. Clicking a stamp row must start StampShopDetailActivity and put the
 * clicked stamp into the shared logic.
 */
package com.veldevo.welvorix.android.task.main.tab.others.stamp;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.StampShopDetailActivity;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J98: the shop lists the server's stamps on sale under the campaign banner; a stamp opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class StampShopActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @Test
    public void listsStampsOnSaleAndOpensADetail() throws Exception {
        login(register("shop98", "Shopper"));
        // The test keeps this reference so it can read logic.stamp after the click.
        StampDetailLogic logic = new StampDetailLogic();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StampShopActivity.class)
                .putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(logic));
        StampShopActivity shop = Robolectric.buildActivity(StampShopActivity.class, intent).setup().get();

        // banner, title, and the released stamps of every region or English: 1, 2, 3
        await(() -> shop.stampAdapter.getCount() == 5 && shop.stampAdapter.getItem(0).getCampaignId() == 3);
        // Positions 0 and 1 are the banner and the title, so position 2 is the first stamp, id 1.
        assertEquals(1, shop.stampAdapter.getItem(2).getStampData().getId());

        // Position 3 is the second stamp, so the detail must receive id 2.
        shop.stampListView.performItemClick(null, 3, 3);
        // getNextStartedActivity returns the intent recorded by the click; it does not start the
        // detail screen.
        Intent next = shadowOf(shop).getNextStartedActivity();
        assertEquals(StampShopDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, logic.stamp.getId());
    }
}
