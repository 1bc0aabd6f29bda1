/*
 * Bridges the platform IAP layer and native code for three purchasable items that together cover
 * packs 1 to 4. initialize requires an initialized PlatformSDK, creates the singleton, registers
 * it as the IAP delegate and fills the result-code table. registerIAPs records which packs each
 * IAP id unlocks, and getIAPIdsThatContainPack and isPackPurchased read that record. purchasePack
 * stores a native callback id per IAP id; onPurchaseCompleted removes it and passes the mapped
 * result code to the native purchaseCallback. Most of the public query methods read IAPFacade
 * state and fall back to false, 0 or an empty string on an exception.
 */
package com.zenbevel.EndlessAlphabet;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.zenbevel.psdk.ContentDownloader;
import com.zenbevel.psdk.IAPFacade;
import com.zenbevel.psdk.IAPFacade.IAPDelegate;
import com.zenbevel.psdk.IAPFacade.IAPInfo;
import com.zenbevel.psdk.IAPFacade.IAPPurchaseResult;
import com.zenbevel.psdk.IAPFacade.IAPRegistrar;
import com.zenbevel.psdk.PlatformSDK;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EndlessNumbersIAPFacade implements IAPDelegate {
    public native void purchaseCallback(int resultCode, int callbackId);

    private static final String PACK_1_IAP_ID = "numbers_pack1";
    private static final String PACKS_2_3_4_IAP_ID = "numbers_packs2_3_4";
    private static final String PACKS_ALL_IAP_ID = "numbers_packs1_2_3_4";

    /**
     * Keyed by IAP id, so it holds at most one pending native callback per IAP; a second
     * purchasePack for the same id replaces the earlier callback id.
     */
    private ConcurrentMap<String, Integer> purchaseCallbackIds = new ConcurrentHashMap<String, Integer>();

    /**
     * Filled only by registerIAPs; until then every pack lookup finds no IAPs.
     */
    private Map<String, List<Integer>> catalogSectionsForIAPs = new HashMap<String, List<Integer>>();

    /**
     * Translates purchase results into the integers the native purchaseCallback receives, from 0
     * for SUCCESS to 7 for UNKNOWN_FAILURE.
     */
    private Map<IAPPurchaseResult, Integer> purchaseResultCodes = new HashMap<IAPPurchaseResult, Integer>();

    private static EndlessNumbersIAPFacade instance;

    private Activity activity;

    public static EndlessNumbersIAPFacade getInstance() {
        return instance;
    }

    public static void initialize(Activity activity)
    {
        Logger.write("Initializing...");

        if(!PlatformSDK.isInitialized()) {
            Logger.write("Cannot initialize the EndlessNumbersIAPFacade class before the Platform SDK has been initialized.");
            // Throws instead of returning, so instance is left as it was.
            throw new RuntimeException("Cannot initialize the EndlessNumbersIAPFacade class before the Platform SDK has been initialized.");
        }

        instance = new EndlessNumbersIAPFacade();
        instance.activity = activity;

        PlatformSDK.enableIAPs(instance);

        // Codes are added after enableIAPs, so a result reported during that call would find no
        // code.
        instance.purchaseResultCodes.put(IAPPurchaseResult.SUCCESS, 0);
        instance.purchaseResultCodes.put(IAPPurchaseResult.ALREADY_IN_PROGRESS, 1);
        instance.purchaseResultCodes.put(IAPPurchaseResult.NETWORK_UNAVAILABLE, 2);
        instance.purchaseResultCodes.put(IAPPurchaseResult.INVALID_TRANSACTION, 3);
        instance.purchaseResultCodes.put(IAPPurchaseResult.USER_CANCELLED, 4);
        instance.purchaseResultCodes.put(IAPPurchaseResult.ALREADY_PURCHASED, 5);
        instance.purchaseResultCodes.put(IAPPurchaseResult.IAPS_DISABLED, 6);
        instance.purchaseResultCodes.put(IAPPurchaseResult.UNKNOWN_FAILURE, 7);

        Logger.write("Successfully initialized.");
    }

    public List<String> getIAPIdsThatContainPack(int pack) {
        // Only packs 1 to 4 pass; pack 1 gives numbers_pack1 and numbers_packs1_2_3_4, and pack 3
        // gives numbers_packs2_3_4 and numbers_packs1_2_3_4, in HashMap iteration order.
        if(pack < 1 || pack > 4) {
            throw new RuntimeException("Did not recognize a pack with number " + pack + ".");
        }

        List<String> iapIds = new ArrayList<String>();

        for(String iapId : catalogSectionsForIAPs.keySet()) {
            if(catalogSectionsForIAPs.get(iapId).contains(pack)) {
                iapIds.add(iapId);
            }
        }

        return iapIds;
    }

    @Override
    public boolean shouldOfferIAPs()
    {
        return true;
    }

    @Override
    public void registerIAPs(IAPRegistrar registrar) {
        registrar.registerIAP(PACK_1_IAP_ID, "Numbers Pack 1");
        catalogSectionsForIAPs.put(PACK_1_IAP_ID, Arrays.asList(1));
        Logger.write("Registering IAP " + PACK_1_IAP_ID);

        registrar.registerIAP(PACKS_2_3_4_IAP_ID, "Numbers Packs 2, 3 and 4");
        catalogSectionsForIAPs.put(PACKS_2_3_4_IAP_ID, Arrays.asList(2, 3, 4));
        Logger.write("Registering IAP " + PACKS_2_3_4_IAP_ID);

        registrar.registerIAP(PACKS_ALL_IAP_ID, "Numbers Packs 1, 2, 3 and 4");
        // The all-packs id overlaps both other entries, which is why a pack lookup can return two
        // ids.
        catalogSectionsForIAPs.put(PACKS_ALL_IAP_ID, Arrays.asList(1, 2, 3, 4));
        Logger.write("Registering IAP " + PACKS_ALL_IAP_ID);
    }

    @Override
    public void onPurchaseCompleted(String iapId, IAPPurchaseResult result) {
        Logger.write("Purchase was successfully completed for IAP " + iapId + ".");

        // remove both fetches and clears the id, so each stored callback fires at most once; a
        // purchase not started through purchasePack has no id and is not reported to native code.
        Integer callbackId = purchaseCallbackIds.remove(iapId);

        Logger.write("Invoking purchase-complete callback with an ID of " + callbackId + ".");

        if(callbackId == null) {
            return;
        }

        this.purchaseCallback(purchaseResultCodes.get(result), callbackId);
    }

    @Override
    public void onIAPRevokeCompleted() {
        // Revocation is reported as a download state change; the downloader ignores the COMPLETE
        // argument and sends the current status.
        EndlessNumbersContentDownloader.getInstance().onDownloadStateChanged(ContentDownloader.ClientFacingDownloadStatus.COMPLETE);
    }

    // External API

    public boolean isPackPurchased(int pack) {
        try {
            // Scans only IAPs that include the pack, returning false at the first one IAPFacade
            // does not know and true at the first purchased one, in HashMap order; when nothing
            // matches, the result is false.
            for(String iapId : catalogSectionsForIAPs.keySet()) {
                if (!catalogSectionsForIAPs.get(iapId).contains(pack)) {
                    continue;
                }

                IAPInfo info = IAPFacade.getInstance().getIAPById(iapId);

                if (info == null) {
                    Logger.write("Did not recognize the IAP " + iapId + "; treating it as not purchased.");
                    return false;
                }

                if (info.hasBeenPurchased) {
                    Logger.write("isPackPurchased was called from JNI for pack #" + pack + ". It has been purchased as part of IAP " + iapId + ".");
                    return true;
                }
            }

            Logger.write("isPackPurchased was called from JNI for pack #" + pack + ". It has not been purchased.");

            return false;
        }
        catch(Exception e) {
            Logger.write("isPackPurchased threw an exception for pack #" + pack);
            return false;
        }
    }

    public boolean isAnyPackPurchased() {
        try {
            Logger.write("isAnyPackPurchased was called from JNI.");

            // Any purchased IAP known to IAPFacade counts, whether or not catalogSectionsForIAPs
            // lists it.
            for(IAPInfo info : IAPFacade.getInstance().getAllIAPs()) {
                if(info.hasBeenPurchased) {
                    Logger.write("isAnyPackPurchased result: true (" + info.id + ") was purchased.");
                    return true;
                }
            }

            Logger.write("isAnyPackPurchased result: false");

            return false;
        }
        catch(Exception e) {
            Logger.write("isAnyPackPurchased threw an exception.", e);
            return false;
        }
    }

    public int getMorePageBadgeCount() {
        try {
            boolean packs2_3_4_purchased = false;
            boolean packs1_2_3_4_purchased = false;

            for(IAPInfo info : IAPFacade.getInstance().getAllIAPs()) {
                if(info.id.equals(PACKS_2_3_4_IAP_ID)) {
                    packs2_3_4_purchased = info.hasBeenPurchased;
                }

                if(info.id.equals(PACKS_ALL_IAP_ID)) {
                    packs1_2_3_4_purchased = info.hasBeenPurchased;
                }
            }

            // Badge is 0 once either IAP covering packs 2 to 4 is bought, otherwise 1; owning only
            // numbers_pack1 still gives 1, and an exception gives 0.
            return (packs2_3_4_purchased || packs1_2_3_4_purchased) ? 0 : 1;
        }
        catch(Exception e) {
            Logger.write("getMorePageBadgeCount threw an exception.", e);
            return 0;
        }
    }

    public String getSerializedIAPIdsAvailableForPurchase() {
        try
        {
            Logger.write("getSerializedIAPIdsAvailableForPurchase was called from JNI.");

            boolean pack1_IAP_purchased = false;
            boolean packs2_3_4_purchased = false;
            boolean packs1_2_3_4_purchased = false;

            for(IAPInfo info : IAPFacade.getInstance().getAllIAPs()) {
                if(info.id.equals(PACK_1_IAP_ID)) {
                    pack1_IAP_purchased = info.hasBeenPurchased;
                }

                if(info.id.equals(PACKS_2_3_4_IAP_ID)) {
                    packs2_3_4_purchased = info.hasBeenPurchased;
                }

                if(info.id.equals(PACKS_ALL_IAP_ID)) {
                    packs1_2_3_4_purchased = info.hasBeenPurchased;
                }
            }

            String result;

            // Nothing bought gives "numbers_pack1,numbers_packs1_2_3_4"; only numbers_pack1 bought
            // gives "numbers_packs2_3_4"; either IAP covering packs 2 to 4 bought gives an empty
            // string.
            if(packs1_2_3_4_purchased || packs2_3_4_purchased) {
                result = "";
            }
            else if(pack1_IAP_purchased) {
                result = PACKS_2_3_4_IAP_ID;
            }
            else {
                result = PACK_1_IAP_ID + "," + PACKS_ALL_IAP_ID;
            }

            Logger.write("getSerializedIAPIdsAvailableForPurchase result: " + result);

            return result;
        }
        catch(Exception e) {
            Logger.write("getSerializedIAPIdsAvailableForPurchase threw an exception.", e);
            return "";
        }
    }

    public String getLocalizedPriceForIAP(String iapId) {
        try
        {
            Logger.write("getLocalizedPriceForIAP was called from JNI.");

            String result;

            IAPInfo info = IAPFacade.getInstance().getIAPById(iapId);

            // An id unknown to IAPFacade yields an empty price rather than null.
            if(info == null) {
                result = "";
            }
            else {
                result = info.priceAsLocalizedString;
            }

            Logger.write("getLocalizedPriceForIAP result for IAP " + iapId + ": " + result);

            return result;
        }
        catch(Exception e) {
            Logger.write("getLocalizedPriceForIAP threw an exception.", e);
            return "";
        }
    }

    public String getThumbnailPathForIAP(String iapId) {
        try
        {
            Logger.write("getThumbnailPathForIAP was called from JNI.");

            // The single-pack IAP reuses the all-packs thumbnail, so numbers_pack1 resolves to the
            // inapps/numbers_packs1_2_3_4/thumb.jpg path; other ids are used as given.
            iapId = PACK_1_IAP_ID.equals(iapId) ? PACKS_ALL_IAP_ID : iapId;

            String result = "assets/monster_bundles/global_bundle/number_bundles/numbers/inapps/" + iapId + "/thumb.jpg";

            Logger.write("getThumbnailPathForIAP result for IAP " + iapId + ": " + result);

            return result;
        }
        catch(Exception e) {
            Logger.write("getThumbnailPathForIAP threw an exception.", e);
            return "";
        }
    }

    public boolean isPurchaseFlowInProgress() {
        try
        {
            Logger.write("isPurchaseFlowInProgress was called from JNI.");

            boolean result = IAPFacade.getInstance().isIAPPurchasePending();

            Logger.write("isPurchaseFlowInProgress result: " + result);

            return result;
        }
        catch(Exception e) {
            Logger.write("isPurchaseFlowInProgress threw an exception.", e);
            return false;
        }
    }

    public void purchasePack(String iapId, int callbackId) {
        try
        {
            Logger.write("purchasePack was called from the JNI, for IAP " + iapId + " and a callback ID of " + callbackId + ".");

            // Stored before the flow is launched so onPurchaseCompleted can find it; if the launch
            // throws, the entry stays until a later completion for that id.
            purchaseCallbackIds.put(iapId, callbackId);

            IAPFacade.getInstance().launchIAPPurchaseFlow(iapId);
        }
        catch(Exception e) {
            Logger.write("purchasePack threw an exception.", e);
        }
    }

    public boolean isDeviceTall() {
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics();

        // Height divided by width: 1080 by 1920 gives 0.5625, at or above 0.55, so true, while
        // 1000 by 2000 gives 0.5 and false.
        float aspectRatio = (float) metrics.heightPixels / metrics.widthPixels;

        return aspectRatio >= 0.55;
    }
}
