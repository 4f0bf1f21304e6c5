/*
 * Holds one entry of the audio cache: the file name, the status, the download progress and whether
 * the entry was cached on purpose. empty() returns a shared instance for lookups that find no
 * entry.
 */
package com.garvevik.laughing;

/**
 * One entry of the audio cache: the cached file's name in the cache folder, its download or play
 * status, and whether it was cached on purpose.
 */
public class CacheItem {
    public enum ItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * empty() returns this same object on every call, so every caller that gets it shares its
     * public, writable fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean manuallyCached;
    public String filename = "";
    public ItemStatus status = ItemStatus.NONE;
    public int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
