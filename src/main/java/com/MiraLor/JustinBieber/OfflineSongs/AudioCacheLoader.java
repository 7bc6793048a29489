/*
 * Reads the cache map saved under the FILENAME extra on the service's worker thread, hands it to
 * AudioCacheService under that same name, then reports the outcome by a local broadcast whose
 * action ends in the result word.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map saved under FILENAME and stores it with AudioCacheService.putCacheMap;
 * answers LOADED, FILE_NOT_FOUND or ERROR, each echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME");
        String result = "LOADED";
        // FileNotFoundException must be caught before its parent IOException, so a missing file
        // reports FILE_NOT_FOUND rather than ERROR; on either failure putCacheMap is skipped.
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.FILENAME", filename);
        // The caller's flag is echoed unchanged, false when absent, for the receiver of the
        // answer.
        broadcast.putExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.MiraLor.JustinBieber.OfflineSongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
