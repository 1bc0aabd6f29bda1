package com.zenbevel.psdk;

/**
 * Holds the app's Google Play licence key.
 */
public class GoogleLicensingFacade {
    private static GoogleLicensingFacade instance = new GoogleLicensingFacade();

    public static GoogleLicensingFacade getInstance() {
        return instance;
    }

    /**
     * The app's Play licence key is not part of this source, so the key is empty.
     */
    public String getLicenseKey() {
        return "";
    }
}
