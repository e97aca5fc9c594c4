/*
 * Logs the end of a consumption through the helper's logger, then forwards the purchase and result
 * to the wrapped PurchaseListener.
 */
package app.billing;

import com.veldevo.android.billing.IabResult;

public class PurchaseCallbackAdapter implements BillingConnection.PurchaseFinishedCallback {
    public final BillingHelper.PurchaseListener callback;
    public final BillingHelper helper;

    public PurchaseCallbackAdapter(BillingHelper helper, BillingHelper.PurchaseListener callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        this.helper.logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
        // With no listener, the log line is all that happens.
        if (this.callback != null) {
            this.callback.onConsumeFinished(purchase, result);
        }
    }
}
