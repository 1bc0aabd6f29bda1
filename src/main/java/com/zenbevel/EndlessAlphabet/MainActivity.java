package com.zenbevel.EndlessAlphabet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenbevel.psdk.IAPFacade;
import com.zenbevel.psdk.PlatformSDK;

/**
 * The app's one activity: it loads the native game and starts the Platform SDK's services that
 * the game calls.
 */
public class MainActivity extends Activity {
    static {
        System.loadLibrary("game");
    }

    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        PlatformSDK.initialize(this);
        EndlessNumbersIAPFacade.initialize(this);
        // The downloads are registered by the IAPs that contain them, so the IAPs come first.
        EndlessNumbersContentDownloader.initialize(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IAPFacade.getInstance().triggerIAPPurchaseFlowFinishedHandler(requestCode, resultCode, data);
    }
}
