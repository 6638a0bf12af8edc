// Stands in for the billing helper's SkuDetails (the billing service is not rebuilt): a product
// listing's SKU. The stand-in IabHelper never makes one.
package brinomex.audiocutter.ringtonecutter.billing;

public class SkuDetails {
    String sku;

    public String getSku() {
        return sku;
    }
}
