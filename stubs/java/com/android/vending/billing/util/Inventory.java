/*
 * Stand-in for Google's in-app billing helper (the store's client side), which no registry
 * serves. What the store answered to an inventory query: product details, and no purchases,
 * since the stand-in store answers unpaid.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuMap.put(sku, details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
