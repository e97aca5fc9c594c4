/*
 * Turns an inventory query result into the list of in-app purchases the user owns and passes it to
 * a restore callback. A failed query gives an empty list, and a success gives the Purchase of each
 * purchased "inapp" sku that has one in purchaseMap. The callback is stored as a ConsumeListener
 * but used as a RestoreCallback, so a non-null value must be one or the cast throws
 * ClassCastException.
 */
package app.billing;

import app.billing2.RestoreCallback;

import com.veldevo.android.billing.IabResult;

import java.util.ArrayList;

public class InventoryCallbackAdapter implements BillingConnection.InventoryListener {
    public final BillingHelper.ConsumeListener callback;
    public final BillingHelper helper;

    public InventoryCallbackAdapter(BillingHelper helper, BillingHelper.ConsumeListener callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void onInventoryResult(IabResult result, Inventory inv) {
        this.helper.logDebug("Query inventory finished.");

        if (result.isFailure()) {
            this.helper.logError("Failed to query inventory: " + result);
            if (this.callback != null) ((RestoreCallback) this.callback).onRestoreFinished(new ArrayList<Purchase>());
            return;
        }

        ArrayList<Purchase> consumeList = new ArrayList<>();

        for (String sku : inv.getPurchasedSkus("inapp")) {
            Purchase p = inv.purchaseMap.get(sku);
            if (p != null) {
                this.helper.logDebug("We have item. Consuming it. sku=" + sku);
                consumeList.add(p);
            }
        }

        if (this.callback != null) ((RestoreCallback) this.callback).onRestoreFinished(consumeList);
    }
}
