/*
 * Reads the default display's metrics through the window service. Each getter fetches a fresh
 * DisplayMetrics, so every call sees the display's current size.
 */
package com.alleno.oneshot_android;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The window's size in pixels.
 */
public class WindowSizeUtil {

    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getWindowWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return getMetrics(context).heightPixels;
    }
}
