/*
 * Checks coin charging through Google Play billing on a Robolectric device. It fakes the billing
 * service, opens the charge screen, and buys the first product twice. The first time the purchase
 * is not yet registered on the server or confirmed, so the coin balance must stay 0. The second
 * time the server knows the order and billing reports it paid, so the balance must reach 100.
 */
package com.veldevo.welvorix.android.task.main.tab.others.coin;

import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.await;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.login;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.register;
import static com.veldevo.welvorix.android.task.main.tab.friends.FriendsTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import app.billing.BillingConnection;
import app.billing.Purchase;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J102: an unpaid Google Play purchase adds no coins; a paid one is checked by the server, credited and consumed. */
@RunWith(RobolectricTestRunner.class)
public class CoinChargeActivityTest {
    /**
     * server() runs once before the test so the test server is up before the activity sends its
     * first request.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @Test
    public void unpaidPurchaseIsRefusedAndAPaidOneIsCredited() throws Exception {
        // The new account is logged in before the screen is built, so MainUserData holds this user
        // and starts from 0 coins.
        long user = register("coins102", "Payer");
        login(user);
        // the device has Google Play's billing service
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // The package manager must both know the service and resolve its BIND action; without the
        // intent filter the billing connection finds nothing to bind to and no products load.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(play, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // the app's handler, which the screens before this one leave (AppBaseActivity.onResume)
        CommonVariable.getInstance().handler = new Handler(Looper.getMainLooper());
        // setup() drives the activity through create, start and resume, so the product request is
        // already sent when the next line runs.
        CoinChargeActivity charge = Robolectric.buildActivity(CoinChargeActivity.class).setup().get();
        ListView products = charge.findViewById(R.id.productList);

        // Products arrive asynchronously, so the test polls until both rows are in the adapter
        // before clicking position 0.
        await(() -> charge.productAdapter.getCount() == 2);
        products.performItemClick(null, 0, 0);
        await(() -> charge.dialog != null);
        // The result dialog is already showing, yet the balance is unchanged because the server
        // has no record of the order.
        assertEquals(0, MainUserData.getInstance().coin);
        // The positive button closes the refusal so the same row can be bought again.
        charge.dialog.findViewById(R.id.positiveButton).performClick();

        // The server records product coin_100 with order id order-102 for this user, so its check
        // of the purchase can now succeed.
        server().registerPurchase(user, "coin_100", "order-102");
        // The Purchase carries the same product and order id as the server record; a mismatch
        // would make the check fail and leave the balance at 0.
        BillingConnection.confirmPayment(new Purchase("inapp", "coin_100", "order-102", "sig"));
        products.performItemClick(null, 0, 0);
        await(() -> charge.dialog != null);
        // The 100 coins come from the server's credit for coin_100.
        assertEquals(100, MainUserData.getInstance().coin);
    }
}
