/*
 * Stand-in for Google Play in-app billing: the client side of the Play billing service. No store
 * is reachable here, so the store's state lives in this process: the products it knows (none until
 * a test adds one), the purchases the user owns and has not consumed, and the payments a test has
 * confirmed. A purchase flow answers "not paid" unless a test's own call confirmed a payment for
 * that product first; nothing else makes one. Results come back on the main thread, as the
 * service's do.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.storage.Log;

import com.veldevo.android.billing.IabResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingConnection {
    public static final String ITEM_TYPE_INAPP = "inapp";

    // the store's state, shared by every connection of the process
    static final Map<String, SkuDetails> products = new HashMap<>();
    static final Map<String, Purchase> owned = new HashMap<>();
    static final Map<String, Purchase> paid = new HashMap<>();

    public Context context;
    public ServiceConnection serviceConnection = null;
    public IBinder service = null;
    public boolean setupDone = false;
    public boolean disposed = false;
    public PurchaseFinishedListener purchaseListener = null;
    public String asyncOperation = null;

    /** The key checks the store's signatures on the device; here the server checks the receipts. */
    public BillingConnection(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** For tests: the store knows this product and shows its price. */
    public static synchronized void addProduct(SkuDetails details) {
        products.put(details.sku, details);
    }

    /** For tests: the user has paid for the next purchase of purchase.productId. */
    public static synchronized void confirmPayment(Purchase purchase) {
        paid.put(purchase.productId, purchase);
    }

    public static String getResultText(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            default: return "Unknown response " + code;
        }
    }

    public void logDebug(String msg) {
        if (Log.isEnabled()) {
            Log.log("BillingConnection", msg);
        }
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Billing connection was disposed of, so it cannot be used.");
        }
    }

    public void ensureReady(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up. Cannot perform operation: " + operation);
        }
    }

    public synchronized void beginAsync(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Cannot start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    public synchronized void endAsync() {
        asyncOperation = null;
    }

    public void queryInventory(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        checkNotDisposed();
        ensureReady("queryInventory");
        beginAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        synchronized (BillingConnection.class) {
            inventory.purchaseMap.putAll(owned);
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    SkuDetails details = products.get(sku);
                    if (details != null) {
                        inventory.skuDetailsMap.put(sku, details);
                    }
                }
            }
        }
        endAsync();
        post(new Runnable() {
            public void run() {
                listener.onInventoryResult(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        ensureReady("launchPurchaseFlow");
        beginAsync("launchPurchaseFlow");
        // act and extraData are never used, and no purchase screen is shown, unlike Play billing,
        // which shows its own screen over the activity; the answer depends only on the shared maps
        // and comes back through the listener alone.
        purchaseListener = listener;
        logDebug("Purchase flow for " + sku + ", request code " + requestCode);
        final IabResult result;
        final Purchase purchase;
        synchronized (BillingConnection.class) {
            if (owned.containsKey(sku)) {
                result = new IabResult(7, "Unable to buy item");
                purchase = null;
            } else if (paid.containsKey(sku)) {
                purchase = paid.remove(sku);
                owned.put(sku, purchase);
                result = new IabResult(0, "Success");
            } else {
                result = new IabResult(1, "Purchase not paid");
                purchase = null;
            }
        }
        endAsync();
        post(new Runnable() {
            public void run() {
                PurchaseFinishedListener l = purchaseListener;
                purchaseListener = null;
                if (l != null) {
                    l.onPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /** Consumes an owned purchase; answers the service's response code. */
    public int consume(Purchase purchase) {
        checkNotDisposed();
        ensureReady("consume");
        synchronized (BillingConnection.class) {
            Purchase mine = purchase == null ? null : owned.get(purchase.productId);
            if (mine == null || !mine.signedData.equals(purchase.signedData)) {
                return 8;
            }
            owned.remove(purchase.productId);
            return 0;
        }
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onInventoryResult(IabResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface PurchaseFinishedCallback {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
