/*
 * Stand-in for Google Play in-app billing: what an inventory query answers, the store entries of the
 * asked products and the purchases the user owns and has not consumed.
 */
package app.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    public final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    public final Map<String, Purchase> purchaseMap = new HashMap<>();

    public List<String> getPurchasedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.itemType.equals(itemType)) {
                result.add(p.productId);
            }
        }
        return result;
    }
}
