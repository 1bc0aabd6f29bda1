package com.zenbevel.psdk;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenbevel.psdk.infrastructure.AppProperties;
import com.zenbevel.psdk.infrastructure.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Facade for interacting with Google app store in-app purchases (IAP).
 *
 * For these to work properly, the Google in-app purchase products must be set up
 * to have the same identifiers as registered in this app.
 */
public class IAPFacade implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

    private static final String PERSISTENT_PURCHASE_FLAG_PREFIX = "is_purchased_";

    private static final String LOG_TAG = IAPFacade.class.getSimpleName();
    private static IAPFacade instance = null;

    // The activity from which IAPs will be made
    private Activity activity;

    // The delegate that will be called when purchases complete
    private IAPDelegate iapDelegate;

    // The Google API wrapper for in-app purchases
    private IabHelper iabHelper;

    // If true, in-app purchases have been made available. Otherwise, they are disabled.
    private AtomicBoolean areIAPsEnabled = new AtomicBoolean(false);

    // All IAPs that have been registered
    private List<IAPInfo> allIAPInfo = new ArrayList<IAPInfo>();

    // If an IAP purchase is currently launched, this is set to its corresponding IAPInfo object.
    // Otherwise, it is set to null.
    private AtomicReference<IAPInfo> pendingIAPPurchase = new AtomicReference<IAPInfo>(null);

    // True if a Google Play connection setup is currently taking place
    private AtomicBoolean isSetupPending = new AtomicBoolean(false);

    // True if an IAP data refresh is currently taking place
    private AtomicBoolean isIAPRefreshInProgress = new AtomicBoolean(false);

    // Possible results of a call to purchase an IAP
    public enum IAPPurchaseResult {
        // The purchase was successful. The IAP has been persistently unlocked.
        SUCCESS,

        // The request to purchase the IAP cannot be satisfied because another purchase flow is already running.
        ALREADY_IN_PROGRESS,

        // The request to purchase the IAP has failed due to a network connectivity issue.
        NETWORK_UNAVAILABLE,

        // The request to purchase the IAP has failed because the transaction is invalid.
        INVALID_TRANSACTION,

        // The request to purchase the IAP has failed because the user cancelled it.
        USER_CANCELLED,

        // The IAP cannot be purchased because it has already been purchased.
        // Note that the IAP will be persistently unlocked as usual, despite the purchase reported here as not having occurred.
        ALREADY_PURCHASED,

        // The request to purchase the IAP has failed because there is no connection to Google Play and/or
        // in-app purchases have been disabled.
        IAPS_DISABLED,

        // The purchase has not been made for some other reason that cannot be classified under any other purchase result.
        UNKNOWN_FAILURE
    }

    /**
     * Holds information on a single in-app purchase (IAP).
     */
    public static final class IAPInfo {

        // The ID of this IAP. Must match the name of the product on the Google Play store!
        public String id;

        // The name of this IAP, as displayed to the end user.
        public String displayName;

        // The localized price, as a string.
        public String priceAsLocalizedString;

        // The price to purchase this IAP, written in the best value able to be extracted from the localized price string from Google.
        public float price;

        // The ISO 4217-compliant three-letter currency code.
        public String currencyCode;

        // Whether this IAP has been purchased.
        public boolean hasBeenPurchased;

        // Private constructor; IAPs are created through the IAPRegistrar.
        private IAPInfo(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    /**
     * Delegate for the Google IAP facade.
     */
    public interface IAPDelegate {

        /**
         * Registers all of the IAPs that the app will use.
         *
         * @param iapRegistrar An object with a register method, to add in-app purchases with.
         */
        public void registerIAPs(IAPRegistrar iapRegistrar);

        /**
         * Indicates whether this App is currently configured to use IAPs.
         * In apps that do not use in-app purchases at all, this should always be false.
         * In apps that do use IAPs, this should be true, as long as IAPs should be offered to the end user.
         *
         * @return true if this App is currently configured to use IAPs. Otherwise, false.
         */
        public boolean shouldOfferIAPs();

        /**
         * Handles the post-processing that must occur once an IAP purchase completes.
         */
        public void onPurchaseCompleted(String iapId, IAPPurchaseResult result);

        /**
         * Handles the post-processing that must occur once all IAPs have been revoked.
         */
        public void onIAPRevokeCompleted();
    }

    /**
     * Helper for registering all of the IAPs that this app has.
     * A reference to it is passed to the app's IAPDelegate object during initialization.
     */
    public class IAPRegistrar {

        /**
         * Registers an IAP for the end user to purchase.
         *
         * @param iapId The ID of this IAP, which must match the product name set up on Google Play.
         * @param displayName The name of the IAP, as displayed to the end user.
         */
        public void registerIAP(String iapId, String displayName) {

            // Init the object to hold this IAP's information.
            IAPInfo newIAP = new IAPInfo(iapId, displayName);

            // If we are using dummy IAPs, go ahead and set some default values for the IAP price instead of fetching
            // them from Google.
            if (AppProperties.getInstance().shouldUseDummyIAPs()) {
                newIAP.currencyCode = "USD";
                newIAP.price = 1.23f;
                newIAP.priceAsLocalizedString = "$1.23";
            }

            // Add it to the list of IAPs.
            instance.allIAPInfo.add(newIAP);

            // Check whether the persistent has-been-purchased flag has been set for this IAP.
            newIAP.hasBeenPurchased = PersistentSettings.getInstance().getBoolean(PERSISTENT_PURCHASE_FLAG_PREFIX + newIAP.id, false);
            Logger.write("Registering IAP " + iapId + ". Purchased: " + newIAP.hasBeenPurchased);
        }
    }

    /**
     * @return All of the IAPs that the app has registered. Returns an empty list if no IAPs have been registered.
     */
    public List<IAPInfo> getAllIAPs() {
        return allIAPInfo;
    }

    /**
     * Fetches an IAP from its ID.
     *
     * @param iapId the ID of the IAP to fetch. Must be the same as given when the IAP was registered.
     * @return The IAP details structure for the IAP with the given ID, or null if no such IAP exists.
     */
    public IAPInfo getIAPById(String iapId) {
        for (IAPInfo nextIAP : allIAPInfo) {
            if (nextIAP.id.equals(iapId))
                return nextIAP;
        }

        return null;
    }

    /**
     * @return The single instance of this class.
     */
    public static IAPFacade getInstance() {
        return instance;
    }

    /**
     * Initializes in-app purchase setup.
     *
     * @param delegate An object that will handle the post-processing that is required for in-app purchases to unlock their associated content.
     */

    synchronized static void initialize(Activity mainActivity, IAPDelegate delegate)
    {
        // Initialize the singleton.
        instance = new IAPFacade();

        Logger.write("initializing IAP Facade.");
        instance.activity = mainActivity;
        instance.iapDelegate = delegate;

        // If we're using dummy IAPs, skip most of the setup code.
        if (!AppProperties.getInstance().shouldUseDummyIAPs()) {

            // Connect to Google Play.
            instance.iabHelper = new IabHelper(mainActivity, GoogleLicensingFacade.getInstance().getLicenseKey());
            instance.iabHelper.enableDebugLogging(true, LOG_TAG);
        }

        else
            Logger.write("Dummy IAPs are in use; skipping Google Play setup.");

        // Ask the app's delegate to do all of its IAP registrations.
        delegate.registerIAPs(instance.new IAPRegistrar());

        // If not all IAP-unlockable content is unlocked yet...
        if (delegate.shouldOfferIAPs())
        {
            // If we're using dummy IAPs, assume that they are available for purchase.
            if (AppProperties.getInstance().shouldUseDummyIAPs())
                instance.areIAPsEnabled.set(true);

            // Otherwise, ensure that a connection to Google Play exists and reflects the current state of available IAPs.
            else
                instance.ensureConnectionToGooglePlay();

            // After an hour, check IAP data once again to make sure it's still in sync.
            Logger.write("launching hourly refresh thread.");
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // asynchronously refresh the IAP data
                        Thread.sleep(3600 * 1000);
                        Logger.write("launching periodic IAP data refresh.");
                        instance.refreshIAPInfo();
                    } catch (Throwable e) {
                        Logger.write("There was an exception during the hourly refresh.", e);
                    }
                }
            })).start();
        }

        // If all IAP content has been unlocked already, skip the IAP setup.
        else
        {
            Logger.write("All IAP content has been unlocked already. Skipping all IAP setup.");
            instance.areIAPsEnabled.set(true);
        }
    }

    /**
     * Marks all of the IAP purchases as having been made.
     */
    public void setAllIAPsAsPurchased() {
        for (IAPInfo nextIAP : allIAPInfo)
            nextIAP.hasBeenPurchased = true;
    }

    /**
     * Marks all of the IAP purchases as not made, in memory and persistently, then tells the delegate.
     */
    public void revokeAllIAPs() {
        for (IAPInfo nextIAP : allIAPInfo) {
            nextIAP.hasBeenPurchased = false;
            PersistentSettings.getInstance().setBoolean(PERSISTENT_PURCHASE_FLAG_PREFIX + nextIAP.id, false);
        }

        iapDelegate.onIAPRevokeCompleted();
    }

    /**
     * Sets a flag indicating that a given IAP has been unlocked, and will continue to be unlocked
     * even across future launches of the app.
     * @param iapId The ID of the purchased IAP.
     */
    private void setPersistentPurchasedFlag(String iapId)
    {
        PersistentSettings.getInstance().setBoolean(PERSISTENT_PURCHASE_FLAG_PREFIX + iapId, true);
        ContentDownloader.onIAPPurchased(iapId);
    }

    // Ensures that a connection to Google Play is set up, launching the setup if needed.
    private void ensureConnectionToGooglePlay()
    {
        Logger.write("ensuring there is a connection to Google Play.");

        // If the setup process has already begun, don't do it again.
        if (instance.isSetupPending.get()) {
            Logger.write("Skipping Google Play connection setup, as it is already running.");
        }

        // If the connection has already been set up successfully, don't do it again.
        else if (areIAPsEnabled()) {
            Logger.write("Skipping Google Play connection setup, as it was already done successfully.");
        }

        else {

            // Set the connection-pending flag.
            instance.isSetupPending.set(true);

            // Launch Google Play connection setup asynchronously.
            Logger.write("Setting setup-pending flag and launching asynchronous connection setup.");
            instance.iabHelper.startSetup(this);
        }
    }

    // Called automatically when Google Play setup completes.
    @Override
    public void onIabSetupFinished(IabResult result) {

        // Reset the connection-pending flag.
        isSetupPending.set(false);
        Logger.write("Google Play connection setup completed; turning off setup-pending flag.");

        // If the setup did not complete successfully, IAPs will not work.
        if (result.isFailure()) {
            Logger.write("Could not set up the connection to Google Play. Error message was: " + result.getResponse() + ": " + result.getMessage());
        }

        // Otherwise, the connection was established successfully.
        else {

            // Note that IAPs are now enabled.
            areIAPsEnabled.set(true);

            // Begin asynchronous data refresh.
            Logger.write("Google Play connection was successfully set up. Launching asynchronous IAP data refresh.");
            refreshIAPInfo();
        }
    }

    /**
     * Refreshes the localized price string for all IAPs and determines
     * whether each one has previously been purchased.
     * This does NOT change an IAP's has-been-purchased state, if true.
     */
    public void refreshIAPInfo() {

        // If dummy IAPs are enabled, all data is already set, so there is no need
        // to access any outside APIs to fetch it.
        if (AppProperties.getInstance().shouldUseDummyIAPs()) {
            Logger.write("Skipping IAP data refresh, as dummy IAPs are in use.");
        }

        // Never attempt to refresh the IAPs on an app that shouldn't offer any more of them.
        else if (!iapDelegate.shouldOfferIAPs()) {
            Logger.write("Skipping IAP data refresh, as all IAP content has already been unlocked.");
        }

        else if (isSetupPending.get())
            Logger.write("Skipping IAP data refresh, as the connection to Google Play is currently being set up.");

        // If an IAP data refresh is already in progress, don't allow this one to take place.
        else if (!isIAPRefreshInProgress.compareAndSet(false, true))
            Logger.write("Skipping IAP data refresh, as it is already in progress.");

        // If the connection to Google Play is not set up, set it up instead.
        else if (!areIAPsEnabled())
        {
            Logger.write("Skipping IAP data refresh, as the connection to Google Play was not successfully set up. Initializing it instead.");
            ensureConnectionToGooglePlay();
        }

        else {

            // Refresh the IAP data by querying Google Inventory.
            try {

                Logger.write("launching asynchronous query of IAP data.");

                // Ask Google for information on all registered IAPs.
                List<String> allIAPProductIds = new ArrayList<String>();
                for (IAPInfo IAPInfo : allIAPInfo)
                    allIAPProductIds.add(IAPInfo.id);

                iabHelper.queryInventoryAsync(true, allIAPProductIds, this);
            }

            // Another query is already running; ignore the failure.
            catch (IllegalStateException e)
            {
                Logger.write("There was an exception during IAP data query because another query was already running.", e);
            }
        }
    }

    // Called automatically when Google Inventory query completes.
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {

        Logger.write("IAP data query completed; turning off refresh-in-progress flag.");

        // Indicate that an IAP data refresh is no longer in progress.
        this.isIAPRefreshInProgress.set(false);

        // Ensure nothing went wrong on Google's side.
        if (result.isSuccess()) {

            // Iterate over the list of IAPs, and pull their data.
            for (IAPInfo IAPInfo : allIAPInfo) {
                try {

                    // Get the product details for this IAP, if they exist.
                    SkuDetails skuDetails = inv.getSkuDetails(IAPInfo.id);

                    // If this IAP was not found on Google Play, cancel all further processing.
                    if (skuDetails == null) {
                        Logger.write("The app store did not recognize this product identifier: " + IAPInfo.id);
                        return;
                    }

                    // Get the localized pricing information for this IAP.
                    IAPInfo.priceAsLocalizedString = skuDetails.getPrice();
                    IAPInfo.price = parseNumericPrice(IAPInfo.priceAsLocalizedString);
                    IAPInfo.currencyCode = extractCurrencyCode(skuDetails);
                    Logger.write("The localized price for the IAP " + IAPInfo.id + " is " + IAPInfo.priceAsLocalizedString);

                    // If this IAP has been purchased successfully, mark it as unlocked.
                    if (inv.getPurchase(IAPInfo.id) != null) {
                        IAPInfo.hasBeenPurchased = true;
                        setPersistentPurchasedFlag(IAPInfo.id);
                        Logger.write("The user has purchased the IAP " + IAPInfo.id + "; persistently setting the has-been-purchased flag.");
                    }

                    else
                        Logger.write("The user has not purchased the IAP " + IAPInfo.id + ".");
                }

                // Do not allow any exceptions while collecting this information to cause the app to crash.
                catch (Exception e) {
                    Logger.write("There was an exception when reading the data for IAP " + IAPInfo.id + " from the queried results.", e);
                }
            }
        }

        // If the Inventory query failed, log the result.
        else {
            Logger.write("There was an error when retrieving available IAPs: " + result.getResponse() + ": " + result.getMessage());
        }
    }

    // Given a localized price string from Google Play, extracts and returns its numeric value.
    // Due to variations in formatting, this code may not always be successful in extracting the value.
    private float parseNumericPrice(String localizedPrice)
    {
        // Keep only digits and decimal separators.
        // Example replacements:
        //      "CA$2.99"           »  "2.99"
        //      "€ 2,99 "           »  "2.99"
        StringBuilder cleanedPrice = new StringBuilder();
        for (char nextChar : localizedPrice.toCharArray())
        {
            // Keep digits or period characters.
            if (Character.isDigit(nextChar) || nextChar == '.')
                cleanedPrice.append(nextChar);

            // If it is a comma, substitute a period in its place.
            if (nextChar == ',')
                cleanedPrice.append('.');
        }

        // Attempt to treat the result as a float; fall back to zero on failure.
        try {
            float result = Float.parseFloat(cleanedPrice.toString());
            Logger.write("Parsed a localized price string of \"" + localizedPrice + "\" into a numeric value of " + result);
            return result;
        }
        catch (NumberFormatException e) {
            Logger.write("Could not parse the localized price string of \"" + localizedPrice + "\" into a numeric value.");
            return 0.0f;
        }
    }

    // Accesses the internal JSON data inside a SkuDetails object to get the ISO 4217 currency code
    // of a Google Play IAP product.
    private String extractCurrencyCode(SkuDetails skuDetails)
    {
        String currencyCode;

        try
        {
            // Grab the internal mJson field of the SkuDetails class so we can parse it.
            Field mJsonField = SkuDetails.class.getDeclaredField("mJson");
            mJsonField.setAccessible(true);
            String rawJsonData = (String)mJsonField.get(skuDetails);

            // Turn the JSON into a Map object with a key for the property name and value for the property data.
            Gson gson = new GsonBuilder().serializeNulls().create();
            Map<String,String> skuDetailsMap = gson.fromJson(rawJsonData, HashMap.class);

            // Get the currency code.
            currencyCode = skuDetailsMap.get("price_currency_code");

            // Restore the field's accessibility.
            mJsonField.setAccessible(false);
        }

        catch (Exception e)
        {
            Logger.write("Could not read the internal JSON out of the SkuDetails object, so the currency code could not be retrieved.");
            currencyCode = "";
        }

        return currencyCode;
    }

    /**
     * @return true if the app's Google Play connection has been set up successfully (or dummy IAPs are in use,
     * or all IAP content is already unlocked). Otherwise, false.
     */
    public boolean areIAPsEnabled()
    {
        return areIAPsEnabled.get();
    }

    /**
     * @return true if an IAP purchase is currently in progress. Otherwise, false.
     */
    public boolean isIAPPurchasePending() {
        return pendingIAPPurchase.get() != null;
    }

    /**
     * @param iapId The ID of the IAP to check. Must be the same as given when the IAP was registered.
     * @return true if the given IAP has already been purchased. Otherwise, returns false.
     */
    public boolean isIAPPurchased(String iapId) {

        for (IAPInfo nextIAP : allIAPInfo) {
            if (nextIAP.id.equals(iapId))
                return nextIAP.hasBeenPurchased;
        }

        // The IAP being checked for is not recognized! This is a programming error and should never happen.
        PlatformSDK.barf("Did not recognize the IAP \"" + iapId + "\"!");
        return false;
    }

    /**
     * Attempts to launch a purchase flow in order to buy the IAP with the given ID.
     * Checks will be made as to whether IAPs are enabled, or if the user has already purchased this IAP.
     * Results will be sent to the {@linkplain IAPDelegate#onPurchaseCompleted onPurchaseCompleted} method.
     *
     * @param iapId The ID of the IAP to purchase. Must be the same as given when the IAP was registered.
     */
    public void launchIAPPurchaseFlow(final String iapId)
    {
        // Look up the IAP data structure.
        IAPInfo localIAP = null;
        for (IAPInfo iap : allIAPInfo)
        {
            if (iap.id.equals(iapId))
            {
                localIAP = iap;
                break;
            }
        }

        // If no such IAP exists, there is a programming error somewhere, so the purchase should be cancelled.
        if (localIAP == null)
        {
            Logger.write("Skipping IAP purchase flow, as no IAP could be found with an ID of " + iapId + ".");
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.UNKNOWN_FAILURE);
        }

        // If the IAP has already been purchased, skip over this flow.
        else if (localIAP.hasBeenPurchased)
        {
            Logger.write("Skipping IAP purchase flow, as the IAP " + localIAP.id + " has already been purchased.");
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.ALREADY_PURCHASED);
        }

        // Ensure that we can actually purchase IAPs.
        else if (!areIAPsEnabled.get())
        {
            Logger.write("Skipping the IAP purchase flow, as either there is no connection to Google Play, or IAPs are disabled.");

            // Call the handler methods for purchase completion.
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.IAPS_DISABLED);
        }

        // Ensure that there isn't already a pending purchase.
        else if (pendingIAPPurchase.get() != null)
        {
            Logger.write("Skipping the IAP purchase flow, as it is already running.");
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.ALREADY_IN_PROGRESS);
        }

        // If we're using dummy IAPs, assume the IAP has been purchased, and allow the content to be unlocked.
        else if (AppProperties.getInstance().shouldUseDummyIAPs()) {
            Logger.write("Marking IAP " + iapId + " as purchased via the dummy IAP flow.");

            // Report the dummy purchase.
            AnalyticsEventReporter analytics = AnalyticsEventReporter.getInstance();
            analytics.reportInAppPurchase(localIAP.id, localIAP.displayName, localIAP.price, localIAP.currencyCode);

            // Unlock the IAP content.
            localIAP.hasBeenPurchased = true;
            setPersistentPurchasedFlag(localIAP.id);

            // Finish purchase on the main thread.
            PlatformSDK.runAsyncOnMainThread(new Runnable() {
                @Override
                public void run() {
                    iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.SUCCESS);
                }
            });
        }

        // If it is not yet purchased, take the appropriate steps to launch the purchase flow.
        else
        {
            // Set the purchase-pending flag.
            Logger.write("launching IAP purchase flow on the main thread and setting its ID as the purchase-pending flag.");
            pendingIAPPurchase.set(localIAP);

            // Launch the purchase flow on the main thread.
            Logger.write("Enqueueing on main thread: launching purchase flow.");
            PlatformSDK.runAsyncOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.write("Running on main thread: launching IAP purchase flow.");

                    try {
                        iabHelper.launchPurchaseFlow(activity, iapId, 1, new IabHelper.OnIabPurchaseFinishedListener() {

                            // Called automatically by Google when the purchase flow finishes.
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {

                                // Read in the pending IAP details.
                                IAPInfo purchasedIAP = pendingIAPPurchase.get();

                                // If there is no IAP that is being bought, the result has already been handled.
                                if (purchasedIAP == null) {
                                    Logger.write("IAP purchase completion handler called, but no IAP was marked as pending. Skipping the normal purchase-completion process.");
                                }

                                else {
                                    Logger.write("IAP purchase completed; turning off purchase-pending flag.");

                                    // Tell Google that the purchase is finished.
                                    iabHelper.flagEndAsync();

                                    // Reset the pending-purchase flag.
                                    pendingIAPPurchase.set(null);

                                    // If the purchase failed, then handle the failure.
                                    if (!result.isSuccess()) {
                                        Logger.write("The purchase of IAP " + purchasedIAP.id + " failed: " + result.getMessage() + " (response code " + result.getResponse() + ")");

                                        // Response 7 means the item is already owned, so unlock it anyway.
                                        if (result.getResponse() == 7) {
                                            getIAPById(iapId).hasBeenPurchased = true;
                                            setPersistentPurchasedFlag(iapId);
                                            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.ALREADY_PURCHASED);
                                        }

                                        // The user cancelled the purchase.
                                        else if (result.getResponse() == -1005) {
                                            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.USER_CANCELLED);
                                        }

                                        // Otherwise, just report a failure.
                                        else
                                            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.UNKNOWN_FAILURE);
                                    }

                                    // Otherwise, the purchase was successful! Give the content to the user!
                                    else {

                                        Logger.write("IAP purchase was successful; setting has-been-purchased flag.");

                                        // Report the successful IAP purchase.
                                        AnalyticsEventReporter analytics = AnalyticsEventReporter.getInstance();
                                        analytics.reportInAppPurchase(purchasedIAP.id, purchasedIAP.displayName, purchasedIAP.price, purchasedIAP.currencyCode);

                                        // Mark the content as being available both in memory and persistently.
                                        purchasedIAP.hasBeenPurchased = true;
                                        setPersistentPurchasedFlag(purchasedIAP.id);
                                        iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.SUCCESS);
                                    }
                                }
                            }
                        });
                    }

                    catch (Exception e) {
                        Logger.write("The Google IabHelper could not launch the purchase flow.", e);
                        iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.UNKNOWN_FAILURE);
                    }

                    Logger.write("Finished running on main thread: launching IAP purchase flow.");
                }
            });
        }
    }

    /**
     * Triggers the IAP-purchased handler once an IAP purchase is completed.
     * Intended to be called from the activity's onActivityResult method.
     *
     * @param requestCode The request code passed to onActivityResult.
     * @param resultCode The result code passed to onActivityResult.
     * @param data The intent passed to onActivityResult.
     */
    public void triggerIAPPurchaseFlowFinishedHandler(int requestCode, int resultCode, Intent data)
    {
        Logger.write("Result returned from the IAP flow. Result code is " + resultCode);

        Logger.write("Triggering IAP-purchased handler on request from the activity.");

        // Let the IabHelper handle the result.
        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {

            // A response code of 7 means the IAP has already been bought, so unlock it.
            if (iabHelper.getResponseCodeFromIntent(data) == 7) {
                Logger.write("IAP purchase was already made before, perhaps on another device. Setting the persistent has-been-purchased flag to unlock the IAP but otherwise treating this as a failed purchase.");

                IAPInfo purchasedIAP = pendingIAPPurchase.get();

                // If there is no purchase pending at this point, do nothing.
                if (purchasedIAP != null) {
                    purchasedIAP.hasBeenPurchased = true;
                    setPersistentPurchasedFlag(purchasedIAP.id);
                    iapDelegate.onPurchaseCompleted(purchasedIAP.id, IAPPurchaseResult.ALREADY_PURCHASED);
                }
            }
        }
    }
}
