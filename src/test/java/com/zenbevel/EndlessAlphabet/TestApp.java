package com.zenbevel.EndlessAlphabet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.zenbevel.psdk.PersistentSettings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, and reads what the native game's stand-in was told.
 */
public final class TestApp {
    private TestApp() {
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Starts the app, marks the IAPs as bought on an earlier launch, and starts it again.
     */
    public static MainActivity startOwning(String... iapIds) {
        start();
        for (String iapId : iapIds) {
            PersistentSettings.getInstance().setBoolean("is_purchased_" + iapId, true);
        }
        return start();
    }

    /**
     * Gives every clip that a player is made for the given length.
     */
    public static void clipsLast(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * The calls that the native game received, in order.
     */
    public static List<String> nativeCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeGame")) {
            calls.add(item.msg);
        }
        return calls;
    }

    public static String lastNativeCall() {
        List<String> calls = nativeCalls();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /**
     * Asks to buy the IAP as the game does and returns the store screen's intent.
     */
    public static Intent openStore(Activity activity, String iapId, int callbackId) {
        EndlessNumbersIAPFacade.getInstance().purchasePack(iapId, callbackId);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Hands the store screen's result back to the activity; only tests ever pay.
     */
    public static void storeResult(Activity activity, Intent storeIntent, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(storeIntent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void buy(Activity activity, String iapId, int callbackId) {
        Intent paid = new Intent()
                .putExtra(IabHelper.RESPONSE_CODE, 0)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"productId\":\"" + iapId + "\"}");
        storeResult(activity, openStore(activity, iapId, callbackId), Activity.RESULT_OK, paid);
    }
}
