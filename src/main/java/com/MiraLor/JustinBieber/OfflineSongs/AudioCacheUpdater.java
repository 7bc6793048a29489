package com.MiraLor.JustinBieber.OfflineSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a downloaded song stored in the map of the cache file it was downloaded for (the map in
 * memory, else the one saved in that file) and writes that file; answers SAVED or ERROR. Started
 * as a foreground service, it stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.MiraLor.JustinBieber.OfflineSongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent broadcast = new Intent("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) map = AudioCacheMap.load(this, filename);
            map.setFileName(key, AudioCacheService.fileNameOf(path));
            map.setStored(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            broadcast.setAction("com.MiraLor.JustinBieber.OfflineSongs.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", intent.<PendingIntent>getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
