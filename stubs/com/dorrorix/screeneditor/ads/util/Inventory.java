// Stand-in for the Google Play in-app billing helper's inventory: the SKUs the user owns.
package com.dorrorix.screeneditor.ads.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
    private final Set<String> owned;

    Inventory(Set<String> owned) {
        this.owned = new HashSet<>(owned);
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }
}
