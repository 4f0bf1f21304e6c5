/*
 * Declares the queries and updates a client can make on cache entries keyed by address, plus
 * deleting and downloading an entry's file. StatusListener is notified of status changes.
 */
package com.garvevik.laughing;

/**
 * What a client can ask of the audio cache. Items are keyed by their address.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus passes the entry's address as the first argument, whatever this
         * parameter is called.
         */
        void onStatusChanged(String filename, CacheItem.ItemStatus status);
    }

    String getCacheDirectory();

    CacheItem getCacheItem(String uri);

    boolean isItemCached(String uri);

    boolean hasItemFile(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    void setItemFlag(String uri, boolean value);

    void setItemStatus(String uri, CacheItem.ItemStatus status);

    void setItemProgress(String uri, int progress);

    void setItemProgressAndStatus(String uri, int progress, CacheItem.ItemStatus status);

    boolean delete(String uri);

    boolean download(String uri);
}
