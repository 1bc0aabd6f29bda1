package com.zenbevel.psdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenbevel.psdk.infrastructure.Logger;

/**
 * Entry point of the Platform SDK: holds the app's activity and enables its services.
 */
public class PlatformSDK {
    // The activity that the SDK's services run in; null until initialize is called.
    static Activity activity;

    public static void initialize(Activity mainActivity) {
        activity = mainActivity;
        Logger.write("Platform SDK initialized.");
    }

    public static boolean isInitialized() {
        return activity != null;
    }

    public static void enableIAPs(IAPFacade.IAPDelegate delegate) {
        IAPFacade.initialize(activity, delegate);
    }

    public static void enableDownloadableContent(ContentDownloader.ContentDownloaderDelegate delegate) {
        ContentDownloader.initialize(activity, delegate);
    }

    /**
     * Logs a programming error and throws it.
     */
    public static void barf(String message) {
        Logger.write(message);
        throw new RuntimeException(message);
    }

    public static void runAsyncOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
