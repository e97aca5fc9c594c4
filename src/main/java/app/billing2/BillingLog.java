/*
 * Holds one purchase's product ID, order ID, signature and signed data as given to the
 * constructor, and renders them as a JSON object or a log string. BillingManager builds one while
 * verifying a purchase, and ReceiptCheckCallback sends its JSON as the receipt.
 */
package app.billing2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金LOG
 */
public class BillingLog {
    /**
     * 製品ID
     */
    public String productId;

    /**
     * オーダーID
     */
    public String orderId;

    /**
     * 署名
     */
    public String signature;

    /**
     * 署名データ
     */
    public String signedData;

    public BillingLog(String productId, String orderId, String purchaseData, String signature) {
        this.productId = productId;
        this.orderId = orderId;
        // The purchaseData argument is kept as signedData, so toJson emits it under the
        // "signedData" key.
        this.signedData = purchaseData;
        this.signature = signature;
    }

    public JSONObject toJson()
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", this.productId);
        json.put("orderId", this.orderId);
        json.put("signature", this.signature);
        json.put("signedData", this.signedData);

        return json;
    }

    @Override
    public String toString() {
        // The label reads BillingLogAndroid rather than the class name; verifyPurchase writes this
        // text to the warning log.
        return "BillingLogAndroid{"
                + "productId='" + this.productId + '\''
                + ", orderId='" + this.orderId + '\''
                + ", signature='" + this.signature + '\''
                + ", signedData='" + this.signedData + '\''
                + '}';
    }
}
