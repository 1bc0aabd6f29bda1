/*
 * Stand-in for Google's in-app billing helper (the store's client side), which no registry
 * serves. It is not a billing service and never pays: setup succeeds, an inventory query answers
 * from the stand-in store's product list (products.json beside this class) with no purchases,
 * and a purchase starts the store's purchase screen for a result, which the activity hands back
 * to handleActivityResult.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    // What the store's purchase screen is started with, and what its result holds.
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "ITEM_ID";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    // The asynchronous operation under way, or null.
    private String mAsyncOperation = null;

    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Ignores the context and the key; the real helper keeps the key in order to verify purchase
     * signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Reports success at once and on the caller's thread; the real helper binds to the billing
     * service and reports only once it is connected.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setting up the connection to the store.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Answers later, on the main thread, with the details of each asked SKU that the store's
     * product list holds.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        // Runs later on the main looper and never asks for owned purchases; the real helper
        // queries, purchases included, on a background thread and posts the result back.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    JSONArray products = new JSONArray(readProductList());
                    for (int i = 0; querySkuDetails && i < products.length(); i++) {
                        JSONObject product = products.getJSONObject(i);
                        String sku = product.getString("productId");
                        if (moreSkus.contains(sku)) {
                            inventory.addSkuDetails(sku, new SkuDetails(product.toString()));
                        }
                    }
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                }
                flagEndAsync();
                logDebug("Inventory query finished: " + result.getMessage());
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private String readProductList() {
        InputStream in = IabHelper.class.getResourceAsStream("products.json");
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            return scanner.next();
        } finally {
            scanner.close();
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        flagStartAsync("launchPurchaseFlow");
        logDebug("Starting the store's purchase screen for " + sku + ".");
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // Starts an activity for a plain action intent; the real helper asks the billing service
        // for a buy intent and starts it with startIntentSenderForResult.
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
    }

    /**
     * Reports the purchase screen's result to the purchase listener.
     *
     * @return false when the result is not the purchase screen's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }

        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        IabResult result;
        Purchase purchase = null;

        // No signature check is made on the purchase data, unlike the real helper, which verifies
        // it against the public key.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            purchase = new Purchase(purchaseData);
        } else if (resultCode == Activity.RESULT_OK && responseCode != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }

        logDebug("Purchase finished: " + result.getMessage());
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public int getResponseCodeFromIntent(Intent data) {
        return data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
    }

    private void flagStartAsync(String operation) {
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }

    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, message);
        }
    }
}
