/*
 * Stand-in for Google's in-app billing helper (the store's client side), which no registry
 * serves. The store's details of one product, kept as the JSON that the store answered.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mJson;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mPrice = new JSONObject(json).getString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}
