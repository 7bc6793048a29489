/*
 * When run, removes dialog 3 from the activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import android.widget.Toast;

final class AudioItemInfoErrorRunnable implements Runnable {
    final Audioplayer_1587744809_7c9f2a4916 outer;

    AudioItemInfoErrorRunnable(Audioplayer_1587744809_7c9f2a4916 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
