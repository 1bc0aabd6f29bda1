package com.zenbevel.psdk;

import com.zenbevel.psdk.infrastructure.Logger;

/**
 * Reports the app's analytics events. No analytics service is part of this app, so each event
 * is written to the log.
 */
public class AnalyticsEventReporter {
    private static AnalyticsEventReporter instance = new AnalyticsEventReporter();

    public static AnalyticsEventReporter getInstance() {
        return instance;
    }

    public void reportInAppPurchase(String iapId, String displayName, float price, String currencyCode) {
        Logger.write("Analytics event: in-app purchase of " + iapId + " (" + displayName + ") for " + price + " " + currencyCode + ".");
    }
}
