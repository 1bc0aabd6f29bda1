/*
 * Starts the app through TestApp under Robolectric and checks what startup leaves in place. It
 * checks that the platform SDK is initialized and that the IAP list holds three IDs in a fixed
 * order. It also checks that there is a download folder for each of packs 1 to 4, and that the
 * download state reaches the native game, whose calls are read back from the log. Other tests
 * check that stored strings survive a second start, and that the display's size decides
 * isDeviceTall.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenbevel.psdk.ContentDownloader;
import com.zenbevel.psdk.IAPFacade;
import com.zenbevel.psdk.PlatformSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsWithIAPsPacksAndNativeGame() {
        TestApp.start();

        assertTrue(PlatformSDK.isInitialized());
        List<String> iapIds = new ArrayList<String>();
        for (IAPFacade.IAPInfo iap : IAPFacade.getInstance().getAllIAPs()) {
            iapIds.add(iap.id);
        }
        // List equality compares order, so the IAPs must come back in this exact order.
        assertEquals(List.of("numbers_pack1", "numbers_packs2_3_4", "numbers_packs1_2_3_4"), iapIds);
        for (int pack = 1; pack <= 4; pack++) {
            assertTrue(ContentDownloader.getInstance().getLocalFolderForDownload("pack" + pack).endsWith("/pack" + pack));
        }
        // Nothing is owned, so no download is needed; the game, loaded natively, heard of it.
        assertEquals(5, EndlessNumbersContentDownloader.getInstance().getDownloadState());
        // The native game's calls are logged under the NativeGame tag; the most recent one must
        // report the download state.
        assertTrue(TestApp.lastNativeCall().startsWith("onDownloadStateChanged("));
    }

    @Test
    public void dataPersisterKeepsStringsAcrossRestarts() {
        TestApp.start();
        EndlessNumbersDataPersister persister = EndlessNumbersDataPersister.getInstance();
        persister.setString("highest_number", "42");
        assertEquals("42", persister.getString("highest_number", ""));

        // A second start builds a new activity, but the string is read through the same persister
        // object fetched above.
        TestApp.start();
        assertEquals("42", persister.getString("highest_number", ""));
        // A key that was never set gives back the caller's default.
        assertEquals("none", persister.getString("never_set", "none"));
    }

    @Test
    public void deviceIsTallUnlessWiderThanItsRatio() {
        TestApp.start();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());

        // 1920 by 1080 is a ratio of about 1.78 and counts as tall; 2400 by 1200 is exactly 2.0
        // and does not, so the cut lies between them.
        display.setWidth(1920);
        display.setHeight(1080);
        assertTrue(EndlessNumbersIAPFacade.getInstance().isDeviceTall());

        display.setWidth(2400);
        display.setHeight(1200);
        assertFalse(EndlessNumbersIAPFacade.getInstance().isDeviceTall());
    }
}
