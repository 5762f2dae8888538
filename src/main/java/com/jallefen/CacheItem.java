package com.jallefen;

/**
 * One entry of an AudioCacheMap: the cached file's path ("" when none), its size, its download
 * status, and flag, which is set while the file is in the cache.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    int size;
    Status status = Status.READY;
    boolean flag;

    static CacheItem empty() {
        return new CacheItem();
    }
}
