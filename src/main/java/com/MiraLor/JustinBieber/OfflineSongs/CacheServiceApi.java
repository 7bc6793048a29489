package com.MiraLor.JustinBieber.OfflineSongs;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache service.
 */
interface CacheServiceApi {

    /* Told when the status of a cached item changes */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String from, boolean apply, boolean autoPlay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void loadCacheIfNotFound(String filename);

    void setCurrentFile(String filename);

    void setItemFlag(String filename, boolean autoHold);

    boolean queueDownload(String filename);

    CacheItem getCacheItem(String filename);

    void setItemSize(String filename, int size);

    void setItemSizeStatus(String filename, int size, CacheItem.Status status);

    void setItemStatus(String filename, CacheItem.Status status);

    void cancelDownload(String filename);

    boolean deleteCached(String filename);

    boolean hasItem(String filename);

    boolean isStored(String filename);

    String getItemPath(String filename);

    String getItemFile(String filename);
}
