/*
 * Starts in-app billing for an activity and runs purchases through a BillingConnection. The
 * constructor binds to the Play billing service, and the setup listener sets setupDone, which
 * callBilling2 checks before it starts a purchase flow. inventoryCallback turns an inventory query
 * into prices keyed by the caller's item ids and hands them to listener. It reads skuMap and
 * listener, so both must be set before a query that uses it finishes.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;

import app.storage.Log;

import com.veldevo.android.billing.IabResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BillingHelper {
    public String tag = "IabHelper";
    public boolean setupDone = false;
    public boolean setupStarted = false;
    public BillingConnection connection = null;

    public Activity activity;
    public Map<Integer, String> skuMap;

    /**
     * Null until a query through inventoryCallback succeeds; then it has one entry per skuMap key,
     * with a null value for a sku the store did not return.
     */
    public Map<Integer, SkuDetails> inventoryMap = null;

    public SetupListener listener;

    public BillingConnection.InventoryListener inventoryCallback = new BillingConnection.InventoryListener() {
        @Override
        public void onInventoryResult(IabResult result, Inventory inv) {
            // On failure the same query is sent again with the same callback, so it repeats until
            // one succeeds.
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                connection.queryInventory(true, new ArrayList<>(skuMap.values()), inventoryCallback);
                return;
            }

            inventoryMap = new HashMap<>();
            for (Map.Entry<Integer, String> e : skuMap.entrySet()) {
                String sku = e.getValue();
                SkuDetails d = inv.skuDetailsMap.get(sku);
                inventoryMap.put(e.getKey(), d);
            }
            listener.priceComplete(inventoryMap);
        }
    };

    public BillingHelper(Activity act, boolean contentAds, String base64EncodedPublicKey) {
        activity = act;

        connection = new BillingConnection(act, base64EncodedPublicKey);
        tag = tag;
        connection.checkNotDisposed();

        this.logDebug("Starting setup.");
        setupStarted = true;

        BillingConnection.SetupFinishedListener billingInitFinished = new BillingConnection.SetupFinishedListener() {
            public void onSetupFinished(IabResult result) {
                logDebug( "Setup finished.");

                // Any code other than 0 leaves setupDone false, so callBilling2 then answers every
                // purchase with the setup error.
                if (result.code != 0) {
                    logError("Problem setting up in-app billing: " + result);
                    setupDone = false;
                    return;
                }

                logDebug("Setup successful. Querying inventory.");

                setupDone = true;
                connection.queryInventory(true, null, new BillingConnection.InventoryListener() {
                    @Override
                    public void onInventoryResult(IabResult result, Inventory i) {
                    }
                });
            }
        };
        connection.checkNotDisposed();
        if (connection.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        connection.logDebug("Starting in-app billing setup.");
        connection.serviceConnection = new SetupServiceConnection(connection, billingInitFinished);
        // Bind to the Play billing service, or report failure when no such service exists
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // queryIntentServices finds nothing when the Play Store package offers no billing service;
        // setup then fails at once with code 3 through the same listener, and setupDone stays
        // false.
        if (!connection.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service for the binding; the
            // setup result arrives later through billingInitFinished, which SetupServiceConnection
            // was given.
            connection.context.bindService(serviceIntent, connection.serviceConnection, 1);
        } else {
            billingInitFinished.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Holds this object's lock while it checks setupDone and launches the flow. callback may be
     * null; otherwise it gets either the setup error (code 6, no purchase) or the result of the
     * purchase flow.
     */
    public void callBilling2(final String sku, final String extra, final BillingCallback callback) {
        synchronized (this) {
            logDebug("callBilling() start.");

            if (!setupDone) {
                logError("callBilling() setup error.");
                if (callback != null) callback.onPurchaseFinished(new IabResult(6, "setup error."), null);
                return;
            }
            connection.launchPurchaseFlow(activity, sku, 10001, new BillingConnection.PurchaseFinishedListener() {
                public void onPurchaseFinished(IabResult result, Purchase purchase) {
                    logDebug("callBilling() end.");

                    if (callback != null) callback.onPurchaseFinished(result, purchase);
                }
            }, extra);
        }
    }

    public final void logDebug(String msg) {
        if (Log.isEnabled()) {
            Log.log(this.tag, msg);
        }

    }

    public final void logError(String msg) {
        if (Log.isEnabled()) {
            Log.error(this.tag, "**** Billing Error: " + msg);
        }

    }

    public interface BillingCallback {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface SetupListener {
        // Receives the SKU details found for each configured item id
        void priceComplete(Map<Integer, SkuDetails> prices);
    }

    public interface PurchaseListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Declares no methods; InventoryCallbackAdapter casts the value it is given to
     * RestoreCallback.
     */
    public interface ConsumeListener {
    }

}
