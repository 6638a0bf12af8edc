package brinomex.audiocutter.ringtonecutter.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so adding a second entry with the same SKU replaces the first.
     */
    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) { 
    	// Returns null when the SKU has no recorded purchase.
    	return purchaseMap.get(sku);
    }

    /** Adds SKU details to the current inventory. */
    void addSkuDetails(SkuDetails d) { 
    	skuMap.put(d.getSku(), d);
    }

    /** Adds a purchase to the current inventory. */
    void addPurchase(Purchase p) { 
    	purchaseMap.put(p.getSku(), p);
    }

    /** Returns the SKUs of all purchases of the given item type. */
    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        // Iteration follows HashMap order, so the result order is not fixed.
        for (Purchase p : purchaseMap.values()) {
            // Only purchases whose item type equals itemType are included.
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }
}
