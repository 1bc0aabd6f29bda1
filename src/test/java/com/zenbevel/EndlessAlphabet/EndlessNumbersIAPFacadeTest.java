/*
 * Robolectric tests of EndlessNumbersIAPFacade, the game's view of the store: which IAP ids are
 * offered, which packs each owned IAP unlocks, prices and thumbnails, and the codes sent back
 * through purchaseCallback as purchases go to the store or are refused. TestApp starts the app,
 * optionally owning given IAPs, opens the store for a purchase and feeds back its result. The
 * game's calls into native code are read back as strings such as purchaseCallback(0, 43), whose
 * second number is the request number passed in with the purchase.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.zenbevel.psdk.IAPFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class EndlessNumbersIAPFacadeTest {

    private static EndlessNumbersIAPFacade game() {
        return EndlessNumbersIAPFacade.getInstance();
    }

    @Test
    public void offersWhatIsNotOwned() {
        TestApp.start();
        // With nothing owned, the single pack and the bundle of four are offered, joined by a
        // comma with no spaces.
        assertEquals("numbers_pack1,numbers_packs1_2_3_4", game().getSerializedIAPIdsAvailableForPurchase());

        TestApp.startOwning("numbers_pack1");
        // Owning pack 1 leaves the bundle of packs 2 to 4 as the only offer.
        assertEquals("numbers_packs2_3_4", game().getSerializedIAPIdsAvailableForPurchase());

        TestApp.startOwning("numbers_packs2_3_4");
        // Once every pack is owned the offer list is empty.
        assertEquals("", game().getSerializedIAPIdsAvailableForPurchase());
    }

    @Test
    public void packsFollowTheIAPsThatHoldThem() {
        TestApp.start();
        assertFalse(game().isPackPurchased(1));
        assertFalse(game().isAnyPackPurchased());
        // The badge count stays 1 until all four packs are owned, here through the bundle.
        assertEquals(1, game().getMorePageBadgeCount());

        TestApp.startOwning("numbers_pack1");
        assertTrue(game().isPackPurchased(1));
        assertFalse(game().isPackPurchased(2));
        assertTrue(game().isAnyPackPurchased());
        assertEquals(1, game().getMorePageBadgeCount());

        TestApp.startOwning("numbers_packs1_2_3_4");
        assertTrue(game().isPackPurchased(4));
        assertEquals(0, game().getMorePageBadgeCount());
    }

    @Test
    public void pricesComeFromTheStore() {
        TestApp.start();
        // The price string, currency code and amount all come from the store's listing for the
        // item.
        assertEquals("$4.99", game().getLocalizedPriceForIAP("numbers_packs2_3_4"));
        assertEquals("USD", IAPFacade.getInstance().getIAPById("numbers_packs2_3_4").currencyCode);
        assertEquals(4.99f, IAPFacade.getInstance().getIAPById("numbers_packs2_3_4").price, 0.001f);
        // An id the store does not list gives an empty price.
        assertEquals("", game().getLocalizedPriceForIAP("numbers_pack9"));
    }

    @Test
    public void thumbnailsNameShippedAssets() throws Exception {
        Activity activity = TestApp.start();
        String path = game().getThumbnailPathForIAP("numbers_pack1");
        // Pack 1's thumbnail lies under the folder of the bundle of four.
        assertEquals("assets/monster_bundles/global_bundle/number_bundles/numbers/inapps/numbers_packs1_2_3_4/thumb.jpg", path);

        for (String iapId : new String[] { "numbers_pack1", "numbers_packs2_3_4" }) {
            // Removing the assets/ prefix gives a path the asset manager opens; reading one byte
            // shows the file is shipped.
            InputStream thumb = activity.getAssets().open(game().getThumbnailPathForIAP(iapId).substring("assets/".length()));
            assertTrue(thumb.read() >= 0);
            thumb.close();
        }
    }

    @Test
    public void buyingAPackOpensTheStoreAndReportsThePayment() {
        Activity activity = TestApp.start();
        Intent store = TestApp.openStore(activity, "numbers_pack1", 42);
        assertEquals("numbers_pack1", store.getStringExtra(IabHelper.EXTRA_SKU));
        // The flow stays in progress until the store's result is fed back.
        assertTrue(game().isPurchaseFlowInProgress());

        TestApp.storeResult(activity, store, Activity.RESULT_CANCELED, null);
        // A cancelled store screen reports 4 with the same request number, 42, and unlocks
        // nothing.
        assertEquals("purchaseCallback(4, 42)", TestApp.lastNativeCall());
        assertFalse(game().isPurchaseFlowInProgress());
        assertFalse(game().isPackPurchased(1));

        TestApp.buy(activity, "numbers_pack1", 43);
        assertEquals("purchaseCallback(0, 43)", TestApp.lastNativeCall());
        assertTrue(game().isPackPurchased(1));

        // Pack 1 stays purchased after starting again, so the purchase lasts beyond a restart.
        TestApp.start();
        assertTrue(game().isPackPurchased(1));
    }

    @Test
    public void purchasesThatCannotGoThrough() {
        Activity activity = TestApp.startOwning("numbers_pack1");

        game().purchasePack("numbers_pack1", 1);
        // Buying a pack already owned reports 5 with its request number.
        assertEquals("purchaseCallback(5, 1)", TestApp.lastNativeCall());

        game().purchasePack("numbers_pack9", 2);
        // An id that is not sold reports 7.
        assertEquals("purchaseCallback(7, 2)", TestApp.lastNativeCall());

        // The store failing otherwise is an unknown failure, and nothing is unlocked.
        Intent failed = new Intent().putExtra(IabHelper.RESPONSE_CODE, 6);
        TestApp.storeResult(activity, TestApp.openStore(activity, "numbers_packs2_3_4", 3), Activity.RESULT_OK, failed);
        assertEquals("purchaseCallback(7, 3)", TestApp.lastNativeCall());
        assertFalse(game().isPackPurchased(2));

        // The store saying the item is owned already unlocks it.
        Intent owned = new Intent().putExtra(IabHelper.RESPONSE_CODE, 7);
        TestApp.storeResult(activity, TestApp.openStore(activity, "numbers_packs2_3_4", 4), Activity.RESULT_OK, owned);
        assertEquals("purchaseCallback(5, 4)", TestApp.lastNativeCall());
        assertTrue(game().isPackPurchased(2));
    }

    @Test
    public void revokingIAPsTellsTheGame() {
        TestApp.startOwning("numbers_pack1", "numbers_packs2_3_4");
        // Counted first so the check below allows exactly one new native call for the revocation.
        int callsBefore = TestApp.nativeCalls().size();

        IAPFacade.getInstance().revokeAllIAPs();

        assertFalse(game().isPackPurchased(1));
        assertFalse(game().isPackPurchased(3));
        assertEquals(callsBefore + 1, TestApp.nativeCalls().size());
        assertTrue(TestApp.lastNativeCall().startsWith("onDownloadStateChanged("));

        TestApp.start();
        // The revocation also lasts across a restart.
        assertFalse(game().isAnyPackPurchased());
    }
}
