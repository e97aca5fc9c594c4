/*
 * Checks buying from a stamp's detail screen. The StampDetailLogic shared through LogicManager
 * holds the shown stamp. The test first sets a stamp the user cannot pay for: confirming the
 * purchase and then the follow-up dialog must open CoinChargeActivity. It then swaps in a stamp
 * with 0 in the same field, buys it, and expects it owned with the balance still 0.
 */
package com.veldevo.welvorix.android.task.main.tab.others.stamp;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.idle;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.coin.CoinChargeActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.StampShopDetailActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J99: buying with too few coins leads to the coin charge; a free stamp is bought and then owned. */
@RunWith(RobolectricTestRunner.class)
public class StampShopDetailActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @Test
    public void tooFewCoinsGoToCoinChargeAndAFreeStampIsBought() throws Exception {
        login(register("detail99", "Buyer"));
        // Clearing the owned stamps keeps the buy button enabled for both stamps bought below.
        MainUserData.getInstance().stamps.clear();
        StampDetailLogic logic = new StampDetailLogic();
        // A new account has 0 coins, so buying this stamp is refused.
        logic.setStamp(new StampData(2, "Cats", 8, 100, "Cats for every mood", "Studio A"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StampShopDetailActivity.class)
                .putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(logic));
        StampShopDetailActivity detail = Robolectric.buildActivity(StampShopDetailActivity.class, intent).setup().get();

        detail.buyButton.performClick();
        // The first positive button confirms the purchase; the second dialog, awaited next,
        // reports the shortage, and its positive button opens the coin charge screen.
        detail.dialog.findViewById(R.id.positiveButton).performClick();
        await(() -> detail.dialog != null);
        detail.dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(CoinChargeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // The same logic object gets a new stamp, and idle() runs pending main-looper work so the
        // screen uses this stamp before the next click.
        logic.setStamp(new StampData(1, "Hello", 4, 0, "Greetings", "Studio A"));
        idle();
        detail.buyButton.performClick();
        detail.dialog.findViewById(R.id.positiveButton).performClick();
        // The buy button turns off once the purchase is done, so waiting on it stands in for
        // waiting on the server.
        await(() -> !detail.buyButton.isEnabled());
        // The bought stamp, id 1, must now be the user's first released stamp.
        assertEquals(1, MainUserData.getInstance().getReleasedStamps().get(0).getId());
        // The balance stays 0 because this stamp has 0 in the field that differed from the refused
        // one.
        assertEquals(0, MainUserData.getInstance().coin);
    }
}
