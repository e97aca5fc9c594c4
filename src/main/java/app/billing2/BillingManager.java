/*
 * Holds the state of a purchase flow that the callback classes share: the helper, the current
 * listener, the product ID map, the purchase being handled, restored purchases, the purchase log
 * and the billing logic. verifyPurchase records the purchase and its log, then posts the purchase
 * to the server for a receipt check whose answer goes to ReceiptCheckCallback. notifyFailed is the
 * common failure path: it shows an error and drops the listener.
 */
package app.billing2;

import app.billing.BillingHelper;
import app.billing.Purchase;
import app.welvorix.callback.BillingListener;
import app.welvorix.callback.CoinChargeHandler;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import app.stream.event.EventListener;
import app.stream.event.EventMarker;
import app.util.AppUtils;

import com.veldevo.welvorix.core.logic.BillingLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金のマネージャー
 */
public class BillingManager implements EventMarker {
    /**
     * ヘルパー
     */
    public BillingHelper iabHelper = null;

    /**
     * コールバック
     */
    public EventListener listener = null;

    /**
     * 製品IDマップ
     */
    public Map<Integer, String> productIdMap = new HashMap<>();

    /**
     * 課金アイテム
     */
    public Purchase purchase = null;

    /**
     * RESTORE
     */
    public List<Purchase> restorePurchases = new ArrayList<>();

    /**
     * 課金LOG
     */
    public BillingLog billingLog = null;

    /**
     * LOGIC
     */
    public BillingLogic billingLogic;

    /**
     * 課金結果の検証
     * @param item Billing Item
     */
    public final void verifyPurchase(Purchase item) {
        // 課金アイテムを保存
        this.purchase = item;
        String productId = item.productId;
        String purchaseData = item.signedData;
        String signature = item.signature;

        // オーダーIDを解析
        String orderId;
        try {
            // The order ID is read from the signed data as JSON. For example, {"orderId":"A1"}
            // gives "A1", while an absent key or text that is not JSON gives an empty string.
            orderId = new JSONObject(purchaseData).optString("orderId", "");
        } catch (JSONException e) {
            orderId = "";
        }

        // LOGを保存
        this.billingLog = new BillingLog(productId, orderId, purchaseData, signature);
        if (Log.isEnabled()) {
            Log.warn("BillingAndroid",
                    AppUtils.newBuilderWith("[BillingAndroid] billingLog=").append(this.billingLog.toString()).toString());
        }

        // リクエスター
        final PostRequest requester = RequestFactory.createPostRequest(new ReceiptCheckCallback(this, productId));

        // JSON作成
        JSONObject jsonObj = new JSONObject();
        // The log is stored before the request is sent, because the receipt check later reads a
        // billingLog through the charge handler when it reports the result.
        try {
            jsonObj.put("item_id", productId);
            jsonObj.put("signed_data", purchaseData);
            jsonObj.put("signature", signature);

            // 送信
            ((AsyncPostRequest) requester).execute(ApiEndpoints.PURCHASE_VERIFY, jsonObj.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * 課金の失敗
     * @param mgr 課金マネージャー
     */
    public static void notifyFailed(BillingManager mgr) {
        // Both casts assume the listener is a BillingListener whose logic's listener is a
        // CoinChargeHandler. The listener is set to null even when it was already null, so later
        // paths that check it do nothing.
        if (mgr.listener != null) {
            BillingListener handler = (BillingListener) mgr.listener;
            ((CoinChargeHandler) handler.logic.listener).showBillingError(BillingLogic.ERROR_TYPE.FAILED, null);
            handler.logic.busy = false;
        }
        mgr.listener = null;
    }
}
