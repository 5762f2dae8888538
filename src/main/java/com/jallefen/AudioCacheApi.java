/*
 * Declares what a bound client can ask of the cache service: reads of an item by key and changes
 * to its size, status, flag, download and file. StatusListener is called with an item's key and
 * its new status.
 */
package com.jallefen;

/**
 * What AudioCacheService offers its bound clients about the items of its current cache map.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String itemKey, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    boolean isItemAvailable(String key);

    boolean isItemCached(String key);

    String getCacheDirectory();

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void cancelDownload(String key);

    boolean deleteItem(String key);
}
