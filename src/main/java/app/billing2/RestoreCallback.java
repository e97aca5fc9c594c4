/*
 * Reacts to the list of pending purchases found before a new purchase. If the list is empty, it
 * starts buying the stored product and routes the result: success goes to verifyPurchase, code 7
 * to an already-owned error, and other failures to notifyFailed. If the list is not empty, it
 * keeps the purchases in the manager and asks the user to restore them first.
 */
package app.billing2;

import app.billing.BillingHelper;
import app.billing.Purchase;
import app.welvorix.callback.BillingListener;
import app.welvorix.callback.CoinChargeHandler;
import app.welvorix.callback.BillingSignalHandler;
import app.storage.Log;
import app.stream.event.EventListener;
import app.util.AppUtils;

import com.veldevo.android.billing.IabResult;
import com.veldevo.welvorix.core.logic.BillingLogic;

import java.util.List;

public class RestoreCallback implements BillingHelper.ConsumeListener {
	public final BillingManager billingManager;
	public final EventListener eventListener;
	public final String productId;
	
	public RestoreCallback(BillingManager billingManager, EventListener eventListener, String productId) {
		this.billingManager = billingManager;
		this.eventListener = eventListener;
		this.productId = productId;
	}
	
	public void onRestoreFinished(List<Purchase> purchases) {
		if (purchases.isEmpty()) {
			if (Log.isEnabled()) {
				Log.warn("BillingAndroid", "[BillingAndroid] restore items none.");
			}
			final BillingManager manager = this.billingManager;
			BillingHelper.BillingCallback callback = new BillingHelper.BillingCallback() {
				public void onPurchaseFinished(IabResult result, Purchase purchase) {
					if (result.isFailure()) {
						if (Log.isEnabled()) {
							Log.error("BillingAndroid", AppUtils.newBuilderWith("[BillingAndroid]onIabPurchaseFinished() failed. response=").append(result.code).toString());
						}
						// Code 7 is handled as already owned. The error is shown, the logic is
						// freed and the listener is dropped, the same as notifyFailed but with
						// ALREADY_OWNED.
						if (result.code == 7) {
							// 購入済み
							EventListener listener = manager.listener;
							if (listener != null) {
								BillingListener handler = (BillingListener) listener;
								((CoinChargeHandler) handler.logic.listener).showBillingError(BillingLogic.ERROR_TYPE.ALREADY_OWNED, null);
								handler.logic.busy = false;
							}
							manager.listener = null;
						}
						else {
							BillingManager.notifyFailed(manager);
						}
					}
					else {
						if (Log.isEnabled()) {
							Log.warn("BillingAndroid", "[BillingAndroid]onIabPurchaseFinished()");
						}
						manager.verifyPurchase(purchase);
					}
				}
			};
			BillingHelper helper = manager.iabHelper;
			// Starts the purchase for the product given to the constructor; its outcome arrives in
			// the callback built above.
			helper.callBilling2(this.productId, "", callback);
		}
		else {
			if (Log.isEnabled()) {
				Log.warn("BillingAndroid", AppUtils.newBuilderWith("[BillingAndroid] restore items exist. item num = ").append(purchases.size()).toString());
			}
			// Purchases are appended rather than replacing earlier ones, so repeated calls
			// accumulate in restorePurchases.
			this.billingManager.restorePurchases.addAll(purchases);
			// The error is shown through the listener given to the constructor, not the manager's
			// current listener; if that listener is null, nothing is shown.
			if (this.eventListener != null) {
				BillingListener handler = (BillingListener) this.eventListener;
				((CoinChargeHandler) handler.logic.listener).showBillingError(BillingLogic.ERROR_TYPE.NEED_RESTORE, new BillingSignalHandler(handler));
			}
		}
	}
}
