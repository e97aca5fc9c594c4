/*
 * Consumes the purchase held by the billing manager and reports the outcome. Success frees the
 * billing logic and tells the screen that billing is done; failure goes through
 * BillingManager.notifyFailed. When the helper's setup is done, the consume runs on a new thread;
 * otherwise the listener is called at once with a failed setup result.
 */
package app.billing2;

import android.os.Handler;

import app.billing.BillingConnection;
import app.billing.BillingHelper;
import app.billing.ConsumeWorker;
import app.billing.Purchase;
import app.billing.PurchaseCallbackAdapter;
import app.callback.BillingListener;
import app.welvorix.callback.CoinChargeHandler;
import app.storage.Log;

import com.veldevo.android.billing.IabResult;
import com.veldevo.welvorix.core.logic.BillingLogic;

import java.util.ArrayList;

public class ConsumeRunnable implements Runnable {
	public final BillingManager billingManager;
	
	public ConsumeRunnable(BillingManager billingManager) {
		this.billingManager = billingManager;
	}
	
	@Override
	public void run() {
		// The helper and purchase are read once when run starts, so a later change to the
		// manager's fields does not affect this consume.
		BillingHelper helper = this.billingManager.iabHelper;
		Purchase purchase = this.billingManager.purchase;
		
		class ConsumeResultListener implements BillingHelper.PurchaseListener {
			ConsumeResultListener() {}
			
			public void onConsumeFinished(Purchase consumed, IabResult result) {
				if (result.isFailure()) {
					if (Log.isEnabled()) {
						Log.error("BillingAndroid", "[BillingAndroid]onConsumeFinished() failed.");
					}
					BillingManager.notifyFailed(billingManager);
				}
				else {
					if (Log.isEnabled()) {
						Log.error("BillingAndroid", "[BillingAndroid]onConsumeFinished() success.");
					}
					BillingLogic logic = billingManager.billingLogic;
					logic.busy = false;
					CoinChargeHandler handler = (CoinChargeHandler) logic.listener;
					BillingListener screen = handler.view;
					if (Log.isEnabled()) {
						Log.log("showBillingCompleteDialog", "start");
					}
					if (screen != null) {
						screen.onBillingDone();
					}
				}
			}
		}
		ConsumeResultListener listener = new ConsumeResultListener();
		if (helper.setupDone) {
			// 別スレッドで消費
			BillingConnection connection = helper.connection;
			PurchaseCallbackAdapter adapter = new PurchaseCallbackAdapter(helper, listener);
			connection.checkNotDisposed();
			connection.ensureReady("consume");
			ArrayList<Purchase> purchases = new ArrayList<>();
			purchases.add(purchase);
			// The Handler is created on the thread running this method and handed to the worker,
			// so that thread needs a Looper.
			Handler handler = new Handler();
			connection.beginAsync("consume");
			new Thread(new ConsumeWorker(connection, purchases, adapter, handler, null)).start();
		}
		else {
			helper.logError("consumePurchase() setup error.");
			// Code 6 and a null purchase are passed so that the failure branch runs and
			// notifyFailed is called, the same as a failed consume.
			listener.onConsumeFinished(null, new IabResult(6, "setup error."));
		}
	}
}
