package com.MiraLor.JustinBieber.OfflineSongs;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts of the device's screen.
 */
final class DeviceUtils {

    private DeviceUtils() {
    }

    /* A screen whose smallest width is 600dp or more, or one held in landscape */
    static boolean isMultiColumnDevice(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600 || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /* The display's width in pixels */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
