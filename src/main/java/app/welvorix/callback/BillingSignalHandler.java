package app.welvorix.callback;

import app.billing2.BillingManager;
import app.callback.BillingDelegate;
import app.model.BillingSignal;

/**
 * Holds a BillingListener; confirming restores a purchase that was paid but never credited.
 */
public class BillingSignalHandler implements BillingSignal {
    public final BillingListener listener;

    public BillingSignalHandler(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * The first stored purchase goes to the server's receipt check again, the way a new purchase
     * does; the rest wait for the next restore.
     */
    @Override
    public void onConfirm() {
        BillingDelegate delegate = listener.logic.listener;
        if (delegate == null || !(delegate.getChargeInfo() instanceof BillingManager)) {
            return;
        }
        BillingManager manager = (BillingManager) delegate.getChargeInfo();
        if (manager.restorePurchases.isEmpty()) {
            return;
        }
        manager.listener = listener;
        manager.verifyPurchase(manager.restorePurchases.remove(0));
    }
}
