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

    boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void loadCacheIfNotFound(String filename);

    void setCurrentFile(String filename);

    void setItemFlag(String key, boolean stored);

    boolean queueDownload(String key);

    CacheItem getCacheItem(String key);

    void setItemSize(String key, int size);

    void setItemSizeStatus(String key, int size, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    boolean hasItem(String key);

    boolean isStored(String key);

    String getItemPath(String key);

    String getItemFile(String key);
}
