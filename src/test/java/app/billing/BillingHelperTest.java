package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.veldevo.android.billing.IabResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J102: Google Play answers "not paid" unless a payment was confirmed, and billing without the service refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingHelperTest {
    private final IabResult[] result = new IabResult[1];
    private final Purchase[] bought = new Purchase[1];

    private void buy(BillingHelper helper, String sku) {
        helper.callBilling2(sku, "", new BillingHelper.BillingCallback() {
            @Override
            public void onPurchaseFinished(IabResult r, Purchase p) {
                result[0] = r;
                bought[0] = p;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseIsPaidOnlyWhenConfirmed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingHelper offline = new BillingHelper(activity, false, "key");
        shadowOf(Looper.getMainLooper()).idle();
        buy(offline, "coin_100");
        assertEquals(6, result[0].code);

        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(play, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        BillingHelper helper = new BillingHelper(activity, false, "key");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.setupDone);
        buy(helper, "coin_100");
        assertEquals(1, result[0].code);
        assertNull(bought[0]);

        Purchase paid = new Purchase("inapp", "coin_100", "order-1", "sig");
        BillingConnection.confirmPayment(paid);
        buy(helper, "coin_100");
        assertEquals(0, result[0].code);
        assertSame(paid, bought[0]);
        buy(helper, "coin_100");
        assertEquals(7, result[0].code);
        // coins are consumable: once consumed the product can be bought again
        assertEquals(0, helper.connection.consume(paid));
    }
}
