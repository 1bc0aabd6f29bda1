package com.zenbevel.EndlessAlphabet;

import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * The metrics of the display that the running MainActivity is shown on.
     */
    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
