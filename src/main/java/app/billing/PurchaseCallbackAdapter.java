package app.billing;

/**
 * Holds the helper and a listener for purchase completion.
 */
public class PurchaseCallbackAdapter implements BillingConnection.PurchaseFinishedCallback {
    public final BillingHelper.PurchaseListener callback;
    public final BillingHelper helper;

    public PurchaseCallbackAdapter(BillingHelper helper, BillingHelper.PurchaseListener callback) {
        this.helper = helper;
        this.callback = callback;
    }
}
