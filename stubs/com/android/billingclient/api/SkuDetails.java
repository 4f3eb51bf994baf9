// Stand-in for the store's billing library: details of one SKU.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    /**
     * The real one parses the store's JSON.
     */
    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + "}";
    }
}
