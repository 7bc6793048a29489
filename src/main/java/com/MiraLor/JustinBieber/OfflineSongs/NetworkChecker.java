package com.MiraLor.JustinBieber.OfflineSongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps whether the network is available, from the system's connectivity broadcasts.
 */
public final class NetworkChecker extends BroadcastReceiver {
    // True until a broadcast says there is no connectivity
    private static volatile boolean available = true;

    static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
