// Stands in for the billing helper's Purchase (the billing service is not rebuilt): an owned
// item's type and SKU. The stand-in IabHelper never makes one.
package brinomex.audiocutter.ringtonecutter.billing;

public class Purchase {
    String itemType;
    String sku;

    public Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }
}
