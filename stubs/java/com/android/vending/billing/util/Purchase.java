/*
 * Stand-in for Google's in-app billing helper (the store's client side), which no registry
 * serves. One purchase, kept as the purchase data that the store's screen returned.
 */
package com.android.vending.billing.util;

public class Purchase {
    private final String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) {
        mOriginalJson = jsonPurchaseInfo;
    }
}
