/*
 * Stand-in for Google Play in-app billing: one purchase as the Play billing service reports it
 * (item type, product id, the signed purchase data and its signature).
 */
package app.billing;

public class Purchase {
    public final String itemType;
    public final String productId;
    public final String signedData;
    public final String signature;

    public Purchase(String itemType, String productId, String signedData, String signature) {
        this.itemType = itemType;
        this.productId = productId;
        this.signedData = signedData;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + signedData;
    }
}
