/*
 * A Runnable meant for a worker thread. It consumes each purchase in order through the connection
 * and records one IabResult per purchase. It then ends the connection's async state and posts the
 * outcome to the caller's handler, unless the connection was disposed of in the meantime.
 */
package app.billing;

import android.os.Handler;

import com.veldevo.android.billing.IabResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumes purchases off the UI thread, then reports the first one's result to the adapter on the
 * caller's handler and runs the optional follow-up there.
 */
public class ConsumeWorker implements Runnable {
    public final BillingConnection connection;
    public final List<Purchase> purchases;
    public final BillingConnection.PurchaseFinishedCallback callback;
    public final Handler handler;
    public final Runnable afterAll;

    public ConsumeWorker(BillingConnection connection, List<Purchase> purchases,
            BillingConnection.PurchaseFinishedCallback callback, Handler handler, Runnable afterAll) {
        this.connection = connection;
        this.purchases = purchases;
        this.callback = callback;
        this.handler = handler;
        this.afterAll = afterAll;
    }

    @Override
    public void run() {
        final List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // A response of 0 counts as success, and any other value becomes the result's code:
            // responses 0, 5 and 0 give results with codes 0, 5 and 0.
            int response = connection.consume(purchase);
            if (response == 0) {
                connection.logDebug("Successfully consumed sku: " + purchase.productId);
                results.add(new IabResult(0, "Successful consume of sku " + purchase.productId));
            } else {
                connection.logDebug("Error consuming sku " + purchase.productId + ". " + BillingConnection.getResultText(response));
                results.add(new IabResult(response, "Error consuming sku " + purchase.productId));
            }
        }
        // Called after all consumes and before any posting, even when the list is empty.
        connection.endAsync();
        // Only the first purchase and its result reach the callback; with an empty list, this post
        // is skipped.
        if (!connection.disposed && callback != null && !purchases.isEmpty()) {
            handler.post(new Runnable() {
                public void run() {
                    callback.onConsumeFinished(purchases.get(0), results.get(0));
                }
            });
        }
        if (!connection.disposed && afterAll != null) {
            // Posted after the callback post on the same handler, so it runs after
            // onConsumeFinished. It is posted even when the list is empty.
            handler.post(afterAll);
        }
    }
}
