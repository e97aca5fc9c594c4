/*
 * Loads the product list from the server, then asks the store for the matching price details.
 * onSuccess URL-decodes the reply, replaces the billing logic's product masters, maps each
 * product's ID to its Android product ID, and posts SkuListRequestTask to a shared handler. If the
 * helper's setup is done, that task queries the store inventory for the mapped IDs.
 * SkuDetailsCallback then frees the logic and tells the screen that billing can start. Server
 * errors and failed requests call the error listener instead.
 */
package app.billing2;

import app.billing.BillingHelper;
import app.billing.SkuDetails;
import app.callback.BillingDelegate;
import app.callback.BillingListener;
import app.welvorix.callback.CoinChargeHandler;
import app.model.PriceListErrorListener;
import app.net.ResultCallback;
import app.storage.Log;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.GpMaster;
import com.veldevo.welvorix.core.logic.BillingLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * 課金SKU情報の取得リザルト結果
 */
public class SkuListCallback implements ResultCallback {
    public final PriceListErrorListener listener;
    public final BillingManager billingManager;
    public final Map productIdMap;

    public SkuListCallback(BillingManager billingManager, Map productIdMap, PriceListErrorListener listener) {
        this.billingManager = billingManager;
        this.productIdMap = productIdMap;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) throws Exception {
        if (result == null) {
            return;
        }

        // デコード
        result = URLDecoder.decode(result, "UTF-8");

        // The reply has already been URL-decoded as UTF-8. Text that does not parse as JSON, or
        // that has no "ret" object, throws out of onSuccess.
        JSONObject jsonObj = new JSONObject(result);
        ResultData resultData = ResultData.fromJSON(
                jsonObj.getJSONObject("ret"));

        // 成功
        if (resultData.getFlag() == 0) {
            final GpMaster[] gpMastersAry = GpMaster.fromJSONArray(
                    jsonObj.getJSONArray("data"));

            if (Log.isEnabled()) {
                Log.log("BillingAndroid", "product_num:" + gpMastersAry.length);
            }

            BillingLogic billingLogic = billingManager.billingLogic;
            // The masters list is cleared and refilled, so it matches the latest reply; an empty
            // "data" array leaves it empty.
            billingLogic.gpMasters.clear();
            billingLogic.gpMasters.addAll(Arrays.asList(gpMastersAry));

            // 製品IDを検索
            for (GpMaster info : gpMastersAry) {
                BillingDelegate view = billingManager.billingLogic.listener;
                BillingListener screen;
                BillingStub stub;
                // Each product requires the screen to return a billing item. With no handler, no
                // screen or no item, a NullPointerException stops the loop before that product is
                // mapped.
                if (view != null && (screen = ((CoinChargeHandler) view).view) != null) {
                    stub = screen.getBillingItem();
                } else {
                    stub = null;
                }
                if (stub == null) {
                    throw new NullPointerException();
                }
                // productIdMap is not cleared first, so IDs from earlier replies stay and a
                // repeated ID overwrites its entry. For example, id 3 mapped to "x" and then to
                // "y" keeps "y".
                productIdMap.put(info.getId(), info.getProduct_id_android());
            }

            // The store query is posted to the shared handler rather than run here, and it is
            // posted even when the list is empty.
            CommonVariable.getInstance().handler.post(new SkuListCallback.SkuListRequestTask(this));
        }
        // 失敗
        else {
            if (Log.isEnabled()) {
                Log.log("BillingAndroid", "error_code:" + resultData.getError_code() +
                       ", message:" + resultData.getMessage());
            }

            // When the error listener is null, a server error is only logged.
            if (listener != null) {
                listener.onError();
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        if (listener != null) {
            listener.onError();
        }
    }

    public static class SkuListRequestTask implements Runnable {
        public final SkuListCallback owner;

        public SkuListRequestTask(SkuListCallback owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            try {
                BillingHelper billingHelper = this.owner.billingManager.iabHelper;
                Map productIdMap = this.owner.productIdMap;
                BillingHelper.SetupListener listener = new SkuListCallback.SkuListRequestTask.SkuDetailsCallback(this);

                if (billingHelper.setupDone) {
                    // The map and the price listener are stored on the helper before the query
                    // starts, and only the map's product ID strings are passed to the query.
                    billingHelper.skuMap = productIdMap;
                    billingHelper.listener = listener;
                    billingHelper.connection.queryInventory(true, new ArrayList(productIdMap.values()), billingHelper.inventoryCallback);
                }
                else {
                    // Without a finished setup, only an error is logged and the price listener is
                    // not installed.
                    billingHelper.logError("requestSkuList() setup error.");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        public static class SkuDetailsCallback implements BillingHelper.SetupListener {
            public final SkuListCallback.SkuListRequestTask owner;

            public SkuDetailsCallback(SkuListCallback.SkuListRequestTask owner) {
                this.owner = owner;
            }

            @Override
            public void priceComplete(Map<Integer, SkuDetails> prices) {
                // The price list is done, so the logic is free for a purchase; the screen reads the
                // prices from the helper's inventoryMap once it is told.
                BillingLogic billingLogic = this.owner.owner.billingManager.billingLogic;
                billingLogic.busy = false;
                // busy is cleared in every case, but the screen is told only when both the charge
                // handler and its view exist.
                BillingDelegate view = billingLogic.listener;
                if (view != null && ((CoinChargeHandler) view).view != null) {
                    ((CoinChargeHandler) view).view.onBillingStart();
                }
            }
        }
    }
}
