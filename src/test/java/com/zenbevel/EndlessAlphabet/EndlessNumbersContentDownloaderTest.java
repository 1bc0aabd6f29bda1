/*
 * Robolectric tests of EndlessNumbersContentDownloader: which pack zips it asks the download
 * service for after a purchase or at start-up, what it leaves on disk once the shadow download
 * manager reports them finished, and how its state number follows Wi-Fi, failed requests and
 * storage. Helpers set the network type, list request ids and finish a request by writing a small
 * zip where the request points and then broadcasting the completion. Each test begins through
 * TestApp and reads the shared downloader instance.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EndlessNumbersContentDownloaderTest {
    /**
     * Base address that each pack's zip is expected under, with pack2.zip for pack 2.
     */
    private static final String CDN = "https://downloads.example/android-bundles-production/numbers/";

    /**
     * Runs before each test, so storage reads as mounted unless a test changes it, as the last one
     * does.
     */
    @Before
    public void mountedStorageOnWifi() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static EndlessNumbersContentDownloader game() {
        return EndlessNumbersContentDownloader.getInstance();
    }

    private static void setWifi(Activity activity, boolean onWifi) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both choices report a connected network, so only its type changes between calls.
        int type = onWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static ShadowDownloadManager downloads(Activity activity) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The download service's requests, by id, in the order they were made.
     */
    private static List<Long> requestIds(Activity activity) {
        // Queries every request; sorting afterwards makes index 0 the earliest, which the first
        // test matches to pack 2.
        DownloadManager service = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = service.query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        cursor.close();
        Collections.sort(ids);
        return ids;
    }

    /**
     * Lets the download service finish the download with a zip holding one file, named after the pack.
     */
    private static void complete(Activity activity, long id) throws Exception {
        DownloadManager.Request request = downloads(activity).getRequest(id);
        // The zip is written to the request's own destination, so its file name, pack3.zip for
        // instance, gives the pack name pack3.
        File zip = new File(shadowOf(request).getDestination().getPath());
        String name = zip.getName().replace(".zip", "");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The single entry holds its own name as text, so the first test can read
        // numbers/pack3.txt back and expect pack3.
        out.putNextEntry(new ZipEntry("numbers/" + name + ".txt"));
        out.write(name.getBytes(StandardCharsets.UTF_8));
        out.close();
        // The status is set before the broadcast, so whatever queries the request on receiving it
        // finds it successful; idling the main looper then runs the work that was posted.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyingABundleDownloadsAndUnpacksItsPacks() throws Exception {
        Activity activity = TestApp.start();
        setWifi(activity, true);

        // Buying the bundle of packs 2 to 4 must give three requests, one per pack, each limited
        // to Wi-Fi.
        TestApp.buy(activity, "numbers_packs2_3_4", 1);

        List<Long> ids = requestIds(activity);
        assertEquals(3, ids.size());
        for (int i = 0; i < 3; i++) {
            DownloadManager.Request request = downloads(activity).getRequest(ids.get(i));
            assertEquals(CDN + "pack" + (i + 2) + ".zip", shadowOf(request).getUri().toString());
            assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        }
        // While the three requests are pending the state reads 1.
        assertEquals(1, game().getDownloadState());

        for (long id : ids) {
            complete(activity, id);
        }

        for (int pack = 2; pack <= 4; pack++) {
            File folder = new File(game().getFolderPathForPack(pack));
            assertTrue(folder.isAbsolute());
            assertEquals("pack" + pack, new String(Files.readAllBytes(new File(folder, "numbers/pack" + pack + ".txt").toPath()), StandardCharsets.UTF_8));
            // Each zip beside its folder is gone once unpacked.
            assertFalse(new File(folder.getPath() + ".zip").exists());
        }
        // Pack 1 was not in the bundle, so no folder for it appears.
        assertFalse(new File(game().getFolderPathForPack(1)).exists());
        assertEquals(5, game().getDownloadState());
        assertEquals("onDownloadStateChanged(5)", TestApp.lastNativeCall());
    }

    @Test
    public void ownedPacksAreDownloadedAtTheStartOnlyWhenMissing() {
        Activity activity = TestApp.start();
        setWifi(activity, true);
        // Making pack 1's folder first shows that an owned pack already on disk is not requested
        // again.
        assertTrue(new File(game().getFolderPathForPack(1)).mkdirs());

        TestApp.startOwning("numbers_pack1");
        assertEquals(0, downloads(activity).getRequestCount());
        assertEquals(5, game().getDownloadState());

        // The bundle of four gives three requests, leaving out pack 1, whose folder exists.
        TestApp.startOwning("numbers_packs1_2_3_4");
        assertEquals(3, downloads(activity).getRequestCount());
        assertEquals(1, game().getDownloadState());
    }

    @Test
    public void stateFollowsTheNetworkAndFailures() {
        Activity activity = TestApp.start();
        setWifi(activity, true);
        TestApp.buy(activity, "numbers_pack1", 1);
        assertEquals(1, game().getDownloadState());

        // Moving to mobile data turns the state to 3 and reports it through
        // onDownloadStateChanged.
        setWifi(activity, false);
        assertEquals(3, game().getDownloadState());
        assertEquals("onDownloadStateChanged(3)", TestApp.lastNativeCall());

        setWifi(activity, true);
        // Back on Wi-Fi the failed request gives state 2, so a failure is told apart from a
        // network change.
        shadowOf(downloads(activity).getRequest(requestIds(activity).get(0))).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals(2, game().getDownloadState());
    }

    @Test
    public void unmountedStorageAndUnknownPacks() {
        // Set after the @Before method, so only this test sees unmounted storage: nothing is
        // requested and the state is 4.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity activity = TestApp.start();
        setWifi(activity, true);

        TestApp.buy(activity, "numbers_pack1", 1);

        assertEquals(0, downloads(activity).getRequestCount());
        assertEquals(4, game().getDownloadState());
        // A pack with no known folder gives an empty string.
        assertEquals("", game().getFolderPathForPack(5));
    }
}
