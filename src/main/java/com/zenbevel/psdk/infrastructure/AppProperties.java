package com.zenbevel.psdk.infrastructure;

/**
 * The app's build-time properties.
 */
public class AppProperties {
    private static AppProperties instance = new AppProperties();

    public static AppProperties getInstance() {
        return instance;
    }

    /**
     * This app sells its IAPs through the store, so dummy purchases are never in use.
     */
    public boolean shouldUseDummyIAPs() {
        return false;
    }
}
