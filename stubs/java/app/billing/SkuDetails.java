/*
 * Stand-in for Google Play in-app billing: a product's store entry (its id and the price text the
 * store shows).
 */
package app.billing;

public class SkuDetails {
    public final String sku;
    public final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
