/*
 * Registers four downloadable content packs with the platform SDK and reports the download status
 * to native code as an integer. initialize creates the singleton, hands it to PlatformSDK as the
 * download delegate and fills the status-to-code table. registerDownloadableContent asks
 * EndlessNumbersIAPFacade which IAP ids unlock each pack, so that facade must be initialized
 * first. Each status change from the SDK is relayed to the native onDownloadStateChanged(int)
 * after getDownloadState re-reads the current status.
 */
package com.zenbevel.EndlessAlphabet;

import android.app.Activity;

import com.zenbevel.psdk.ContentDownloader;
import com.zenbevel.psdk.ContentDownloader.ClientFacingDownloadStatus;
import com.zenbevel.psdk.PlatformSDK;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EndlessNumbersContentDownloader implements ContentDownloader.ContentDownloaderDelegate {
    private static final String CDN_URL_PREFIX = "https://downloads.example/android-bundles-production/numbers/";

    /**
     * One entry per pack, indexed by pack minus one; the array length also sets how many packs get
     * registered, here packs 1 to 4.
     */
    private static final long[] FILE_SIZES = { 47588698L, 78260301L, 82810850L, 106921608L };

    private static Map<ClientFacingDownloadStatus, Integer> downloadStatusCodes = new HashMap<ClientFacingDownloadStatus, Integer>();

    private static EndlessNumbersContentDownloader instance;

    public static EndlessNumbersContentDownloader getInstance() { return instance; }

    public static void initialize(Activity activity)
    {
        instance = new EndlessNumbersContentDownloader();
        // The code table is filled only after this call, so a status read before the puts finish
        // maps to -1.
        PlatformSDK.enableDownloadableContent(instance);

        downloadStatusCodes.put(ClientFacingDownloadStatus.NOT_INITIALIZED, 0);
        downloadStatusCodes.put(ClientFacingDownloadStatus.DOWNLOADING, 1);
        downloadStatusCodes.put(ClientFacingDownloadStatus.FAILED, 2);
        downloadStatusCodes.put(ClientFacingDownloadStatus.WIFI_DISABLED, 3);
        downloadStatusCodes.put(ClientFacingDownloadStatus.STORAGE_UNAVAILABLE, 4);
        downloadStatusCodes.put(ClientFacingDownloadStatus.COMPLETE, 5);
    }

    private String getDownloadNameForPack(int pack) {
        return "pack" + pack;
    }

    @Override
    public void registerDownloadableContent(ContentDownloader.DownloadedContentRegistrar registrar) {
        if(EndlessNumbersIAPFacade.getInstance() == null) {
            PlatformSDK.barf("Cannot register downloadable content until the IAPs are initialized.");
        }

        for(int pack = 1; pack <= FILE_SIZES.length; pack++) {
            List<String> iapIds = EndlessNumbersIAPFacade.getInstance().getIAPIdsThatContainPack(pack);
            String name = getDownloadNameForPack(pack);
            // For example, pack 2 is registered under the name "pack2", fetched from the prefix
            // plus "pack2.zip", with size FILE_SIZES[1] and every IAP id whose pack list holds 2.
            registrar.triggerDownloadUponIAPPurchases(CDN_URL_PREFIX + name + ".zip", name, FILE_SIZES[pack - 1], iapIds);
        }
    }

    public native void onDownloadStateChanged(int newState);

    @Override
    public void onDownloadStateChanged(ClientFacingDownloadStatus newState) {
        Logger.write("Notifying C++ code that the download state changed to: " + newState);
        // The newState argument is only logged; the value sent to native code is re-read from
        // ContentDownloader, so any caller, such as the IAP revoke handler passing COMPLETE,
        // reports the SDK's current status.
        this.onDownloadStateChanged(getDownloadState());
    }

    public String getFolderPathForPack(int pack) {
        try {
            String downloadName = getDownloadNameForPack(pack);
            return ContentDownloader.getInstance().getLocalFolderForDownload(downloadName);
        }
        catch(Exception e) {
            // Any exception from the lookup is logged and turned into an empty path.
            Logger.write("getFolderPathForPack threw an exception.", e);
            return "";
        }
    }

    public int getDownloadState() {
        try {
            ClientFacingDownloadStatus status = ContentDownloader.getInstance().getDownloadStatus();
            // Codes 0 to 5 follow the puts in initialize; a null status, an unmapped status or an
            // exception all give -1.
            return status != null && downloadStatusCodes.containsKey(status)
                    ? downloadStatusCodes.get(status)
                    : -1; // unknown status
        }
        catch(Exception e) {
            Logger.write("getDownloadState threw an exception.", e);
            return -1; // unknown status
        }
    }
}
