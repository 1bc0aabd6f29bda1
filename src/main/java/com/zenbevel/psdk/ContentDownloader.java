/*
 * Tracks zipped content packs that IAPs unlock, fetches each through Android's DownloadManager
 * once one of its IAPs is owned, and folds the per-pack states into one status that it reports to
 * a delegate. initialize has the delegate fill the shared downloads map, listens for
 * download-complete broadcasts, starts packs for IAPs already marked purchased, then computes the
 * first status. It reads IAPFacade.getAllIAPs, so IAPFacade must be initialized first. Later
 * purchases arrive through onIAPPurchased, and each refresh polls DownloadManager for running
 * packs and unpacks finished archives.
 */
package com.zenbevel.psdk;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.zenbevel.psdk.infrastructure.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads zipped content through Android's DownloadManager once an IAP that contains it is
 * purchased, and unpacks it into a folder of its own under the app's external files folder.
 */
public class ContentDownloader {

    /**
     * NOT_INITIALIZED is only the overall status before the first refresh; a single download only
     * ever takes one of the other five values.
     */
    public enum ClientFacingDownloadStatus {
        NOT_INITIALIZED,
        DOWNLOADING,
        FAILED,
        WIFI_DISABLED,
        STORAGE_UNAVAILABLE,
        COMPLETE
    }

    /**
     * onDownloadStateChanged runs inside refreshStatus, so it can come from the completion
     * receiver or from whichever thread calls getDownloadStatus.
     */
    public interface ContentDownloaderDelegate {

        /**
         * Registers all of the content that the app downloads.
         */
        public void registerDownloadableContent(DownloadedContentRegistrar registrar);

        /**
         * Called each time the overall download status changes.
         */
        public void onDownloadStateChanged(ClientFacingDownloadStatus newState);
    }

    /**
     * Helper for registering the app's downloads; it is passed to the delegate during initialization.
     */
    public class DownloadedContentRegistrar {

        /**
         * Registers a zip archive to download once any of the given IAPs is purchased.
         */
        public void triggerDownloadUponIAPPurchases(String url, String name, long sizeInBytes, List<String> iapIds) {
            // Keyed by name, so registering a name a second time replaces the earlier entry; the
            // linked map keeps registration order for every later pass.
            downloads.put(name, new Download(url, name, sizeInBytes, iapIds));
        }
    }

    /**
     * Mutable per-pack state, read and written only inside the downloader's synchronized methods.
     */
    private static final class Download {
        final String url;
        final String name;
        final long sizeInBytes;
        final List<String> iapIds;

        // The DownloadManager's id while the download is under way, otherwise -1.
        long downloadId = -1;

        // null until the download is started.
        ClientFacingDownloadStatus status;

        Download(String url, String name, long sizeInBytes, List<String> iapIds) {
            this.url = url;
            this.name = name;
            this.sizeInBytes = sizeInBytes;
            this.iapIds = iapIds;
        }
    }

    // The overall status is the first of these that any started download has.
    private static final List<ClientFacingDownloadStatus> STATUS_PRECEDENCE = Arrays.asList(
            ClientFacingDownloadStatus.STORAGE_UNAVAILABLE,
            ClientFacingDownloadStatus.FAILED,
            ClientFacingDownloadStatus.WIFI_DISABLED,
            ClientFacingDownloadStatus.DOWNLOADING,
            ClientFacingDownloadStatus.COMPLETE);

    /**
     * Replaced on each initialize, so a recreated activity gets a fresh downloader and the
     * receiver check can tell old instances apart.
     */
    private static ContentDownloader instance;

    private Activity activity;
    private ContentDownloaderDelegate delegate;
    private final Map<String, Download> downloads = new LinkedHashMap<String, Download>();
    /**
     * refreshStatus does nothing until the delegate has finished registering, so it never folds a
     * half-filled map.
     */
    private boolean registered = false;
    /**
     * The last status sent to the delegate; refreshStatus compares against it so the delegate
     * hears only changes.
     */
    private ClientFacingDownloadStatus status = ClientFacingDownloadStatus.NOT_INITIALIZED;

    /**
     * The broadcast fires for any DownloadManager download, so the handler simply re-polls every
     * pack with an id.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver of an earlier instance, from before the activity was created again, stays quiet.
            if (instance == ContentDownloader.this) {
                refreshStatus();
            }
        }
    };

    public static ContentDownloader getInstance() {
        return instance;
    }

    static void initialize(Activity activity, ContentDownloaderDelegate delegate) {
        instance = new ContentDownloader();
        instance.activity = activity;
        instance.delegate = delegate;

        // The registrar is an inner object of the new instance, so its puts land in that
        // instance's map.
        delegate.registerDownloadableContent(instance.new DownloadedContentRegistrar());
        instance.registered = true;

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 a runtime receiver needs an export flag, and the completion broadcast
        // comes from the system's download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(instance.downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(instance.downloadCompleteReceiver, filter);
        }

        // Purchases made before this launch never reach onIAPPurchased, so packs for IAPs already
        // marked purchased are started here.
        for (IAPFacade.IAPInfo iap : IAPFacade.getInstance().getAllIAPs()) {
            if (iap.hasBeenPurchased) {
                instance.startDownloadsFor(iap.id);
            }
        }
        // newStatus can never be NOT_INITIALIZED, so this first refresh always differs from the
        // starting status and always sends one callback.
        instance.refreshStatus();
    }

    /**
     * Starts the downloads that the newly purchased IAP contains.
     */
    static void onIAPPurchased(String iapId) {
        // A purchase before initialize is not lost: the IAP is then marked purchased, and the loop
        // in initialize starts its packs.
        if (instance != null) {
            instance.startDownloadsFor(iapId);
            instance.refreshStatus();
        }
    }

    /**
     * Gives the path whether or not the pack has arrived yet; use getDownloadStatus to know it is
     * filled.
     */
    public String getLocalFolderForDownload(String name) {
        Download download = downloads.get(name);
        if (download == null) {
            PlatformSDK.barf("No download is registered under the name " + name + ".");
        }
        return localFolder(download).getAbsolutePath();
    }

    /**
     * Each call polls DownloadManager and may unpack an archive, so it can be slow.
     */
    public synchronized ClientFacingDownloadStatus getDownloadStatus() {
        refreshStatus();
        return status;
    }

    private File localFolder(Download download) {
        return new File(activity.getExternalFilesDir(null), download.name);
    }

    private File archive(Download download) {
        return new File(activity.getExternalFilesDir(null), download.name + ".zip");
    }

    private synchronized void startDownloadsFor(String iapId) {
        for (Download download : downloads.values()) {
            // A null status limits each pack to one start per downloader, even if several of its
            // IAPs are bought; a pack that failed keeps FAILED until the next initialize.
            if (download.status == null && download.iapIds.contains(iapId)) {
                start(download);
            }
        }
    }

    private void start(Download download) {
        File root = activity.getExternalFilesDir(null);

        // unpack only moves the folder into place after every entry is written, so an existing
        // folder means a finished pack.
        if (localFolder(download).isDirectory()) {
            Logger.write("The download " + download.name + " is already in place.");
            download.status = ClientFacingDownloadStatus.COMPLETE;
        }
        else if (root == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || root.getUsableSpace() < download.sizeInBytes) {
            Logger.write("There is no room on external storage for the download " + download.name + ".");
            // For example, a pack registered at 100 MB with 80 MB usable gets this status and is
            // never enqueued.
            download.status = ClientFacingDownloadStatus.STORAGE_UNAVAILABLE;
        }
        else {
            Logger.write("Starting the download " + download.name + " from " + download.url + ".");
            // A pack runs to 100 MB, so it is fetched over Wi-Fi only.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download.url))
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                    .setDestinationUri(Uri.fromFile(archive(download)));
            // The id is what refreshStatus uses to poll DownloadManager for this pack.
            download.downloadId = downloadManager().enqueue(request);
            download.status = ClientFacingDownloadStatus.DOWNLOADING;
        }
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private boolean isOnWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Reads the state of each download under way, unpacks those that have finished and tells the
     * delegate when the overall status changes.
     */
    private synchronized void refreshStatus() {
        if (!registered) {
            return;
        }

        // COMPLETE is last in precedence, so it stands when nothing was started; with one pack
        // DOWNLOADING (index 3) and one WIFI_DISABLED (index 2), the result is WIFI_DISABLED.
        ClientFacingDownloadStatus newStatus = ClientFacingDownloadStatus.COMPLETE;
        for (Download download : downloads.values()) {
            // Only packs still under way are queried; COMPLETE, FAILED and STORAGE_UNAVAILABLE are
            // final.
            if (download.downloadId != -1) {
                updateFromDownloadManager(download);
            }
            if (download.status != null && STATUS_PRECEDENCE.indexOf(download.status) < STATUS_PRECEDENCE.indexOf(newStatus)) {
                newStatus = download.status;
            }
        }

        if (newStatus != status) {
            status = newStatus;
            delegate.onDownloadStateChanged(newStatus);
        }
    }

    private void updateFromDownloadManager(Download download) {
        Cursor cursor = downloadManager().query(new DownloadManager.Query().setFilterById(download.downloadId));
        try {
            // No row means DownloadManager no longer knows this id, which counts as a failure.
            if (!cursor.moveToFirst()) {
                download.downloadId = -1;
                download.status = ClientFacingDownloadStatus.FAILED;
                return;
            }

            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                // The id is cleared before unpacking so later refreshes do not query or unpack the
                // same download again.
                download.downloadId = -1;
                download.status = unpack(download) ? ClientFacingDownloadStatus.COMPLETE : ClientFacingDownloadStatus.FAILED;
            }
            else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                Logger.write("The download " + download.name + " failed for reason " + reason + ".");
                download.downloadId = -1;
                // A full or missing storage device maps to STORAGE_UNAVAILABLE; every other reason
                // is FAILED.
                download.status = reason == DownloadManager.ERROR_INSUFFICIENT_SPACE || reason == DownloadManager.ERROR_DEVICE_NOT_FOUND
                        ? ClientFacingDownloadStatus.STORAGE_UNAVAILABLE
                        : ClientFacingDownloadStatus.FAILED;
            }
            else {
                // Pending, running or paused downloads land here; since requests are Wi-Fi only,
                // no Wi-Fi explains a wait.
                download.status = isOnWifi() ? ClientFacingDownloadStatus.DOWNLOADING : ClientFacingDownloadStatus.WIFI_DISABLED;
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Unpacks the downloaded archive beside its folder, then moves it into place and removes the
     * archive, so that the folder is only there once all of it is.
     */
    private boolean unpack(Download download) {
        File archive = archive(download);
        // Entries go into a sibling "<name>.part" folder, which the final rename turns into the
        // real folder.
        File unpacking = new File(localFolder(download).getPath() + ".part");
        byte[] buffer = new byte[64 * 1024];

        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    File target = new File(unpacking, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Archives may list files without their directory entries, so parents are
                    // created per file.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // read returns -1 at the end of each entry, which ends the copy for that
                        // entry.
                        for (int count = zip.read(buffer); count > 0; count = zip.read(buffer)) {
                            out.write(buffer, 0, count);
                        }
                    }
                    finally {
                        out.close();
                    }
                }
            }
            finally {
                zip.close();
            }
        }
        catch (IOException e) {
            Logger.write("Could not unpack the download " + download.name + ".", e);
            return false;
        }

        // The archive is removed only after every entry unpacked; a false rename makes the caller
        // report FAILED.
        archive.delete();
        return unpacking.renameTo(localFolder(download));
    }
}
