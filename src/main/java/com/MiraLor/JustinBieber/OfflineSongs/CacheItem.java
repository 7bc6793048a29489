package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * One cached song: the name of its file in the cache folder, its size, whether the file is stored
 * and the status of its download.
 */
final class CacheItem {

    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    boolean stored;
    Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
