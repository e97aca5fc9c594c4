/*
 * Handles the server's answer to the receipt check started by BillingManager.verifyPurchase. An
 * answer of 1 shows the waiting screen and posts the purchase result, with the stored billing log
 * as the receipt, to the result endpoint; the reply goes to BillingResponseCallback. Any other
 * number, or a failed request, ends in BillingManager.notifyFailed.
 */
package app.billing2;

import app.callback.BillingDelegate;
import app.welvorix.callback.BillingListener;
import app.welvorix.callback.BillingResponseCallback;
import app.welvorix.callback.CoinChargeHandler;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.stream.event.EventListener;
import app.util.AppUtils;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.BillingLogic;

import crypto.text.TextUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * レシートの正当性のチェック結果
 */
public class ReceiptCheckCallback implements ResultCallback {
    public final String productId;
    public final BillingManager billingManager;

    public ReceiptCheckCallback(BillingManager billingManager, String productId) {
        this.billingManager = billingManager;
        this.productId = productId;
    }

    @Override
    public void onSuccess(String ret) {
        // A null answer is ignored: nothing is shown and nothing is sent.
        if (ret == null) {
            return;
        }

        // 検証結果
        int result = Integer.parseInt(ret);

        // 成功
        if (result == 1) {
            if (Log.isEnabled()) {
                Log.warn("BillingAndroid", "[BillingAndroid]onConsumeFinished() complete.");
            }
            // If the manager's listener has already been set to null, for instance by
            // notifyFailed, a successful check sends nothing.
            EventListener listener = billingManager.listener;
            if (listener != null) {
                BillingListener handler = (BillingListener) listener;

                // 処理中ダイアログ表示
                CoinChargeHandler chargeHandler = (CoinChargeHandler) handler.logic.listener;
                app.callback.BillingListener screen = chargeHandler.view;
                if (Log.isEnabled()) {
                    Log.log("showBillingProcessDialog", "start");
                }
                if (screen != null) {
                    screen.onBillingWait();
                }

                // 課金結果を送信
                BillingLogic logic = handler.logic;
                PostRequest requester = RequestFactory.createPostRequest(new BillingResponseCallback(logic));
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("userId", MainUserData.getInstance().userId);
                    jsonObj.put("productId", productId);
                    CoinChargeHandler view = (CoinChargeHandler) logic.listener;
                    // The receipt is read from the object returned by the charge handler's
                    // getChargeInfo, which must be a BillingManager for this cast to hold.
                    BillingLog billingLog = ((BillingManager) view.getChargeInfo()).billingLog;
                    JSONObject receipt;
                    if (billingLog != null) {
                        try {
                            receipt = billingLog.toJson();
                        } catch (JSONException e) {
                            receipt = null;
                        }
                    } else {
                        receipt = null;
                    }
                    // The receipt is null when there is no log or the log cannot be rendered.
                    // org.json treats putting null as removing the key, so the body then has no
                    // receipt field.
                    jsonObj.put("receipt", receipt);
                    jsonObj.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(jsonObj);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                // The JSON text goes through TextUtils2.decodeText before it is sent. A null
                // result shows a FAILED error and returns without sending anything.
                String encoded = TextUtils2.decodeText(jsonObj.toString());
                if (encoded == null) {
                    BillingDelegate view = logic.listener;
                    if (view != null) {
                        ((CoinChargeHandler) view).showBillingError(BillingLogic.ERROR_TYPE.FAILED, null);
                    }
                    return;
                }
                ((AsyncPostRequest) requester).execute(ApiEndpoints.PURCHASE_RESULT, encoded);
            }
        }
        // 失敗
        else {
            // Every answer other than 1, such as 0 or 2, is treated as a rejected receipt.
            if (Log.isEnabled()) {
                Log.error("BillingAndroid", "[BillingAndroid]receiptCheckAndResult() failed. ret="
                        + result);
            }
            BillingManager.notifyFailed(billingManager);
        }
    }

    @Override
    public void onFailure(Exception error) {
        // A request error takes the same failure path as a rejected receipt.
        error.printStackTrace();
        if (Log.isEnabled()) {
            Log.error("BillingAndroid",
                    AppUtils.newBuilderWith("[BillingAndroid]receiptCheckAndResult() failed. error=").append(error.toString()).toString());
        }
        BillingManager.notifyFailed(billingManager);
    }
}
