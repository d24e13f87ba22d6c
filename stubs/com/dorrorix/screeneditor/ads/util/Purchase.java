// Stand-in for the Google Play in-app billing helper's record of one purchase.
package com.dorrorix.screeneditor.ads.util;

public class Purchase {
    private final String sku;

    /**
     * Only the SKU; the real class parses a purchase JSON.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
