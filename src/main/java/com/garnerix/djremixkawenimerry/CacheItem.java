/*
 * Keeps per-item cache data in public and package fields that other code reads and writes
 * directly, with no methods guarding them. New records come from the package constructor with the
 * defaults of not saved, NONE, an empty file name, zero progress and no temporary path. copy()
 * duplicates every field, and empty() hands out one shared default record.
 */
package com.garnerix.djremixkawenimerry;

/**
 * One record of the audio cache, kept by AudioCacheMap under the item's uri. The screens read
 * saved, state and fileName directly.
 */
public class CacheItem
{
    /**
     * The download and playback states of a cached item. AudioCacheService broadcasts them with
     * name(), so the constant names are part of the STATUS_CHANGE broadcast.
     */
    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * There is one instance for the whole process, and its fields are mutable, so any write made
     * through empty() would be seen by every later caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True when the item's file has been downloaded and is kept in the cache directory. */
    public boolean saved;

    public CacheState state = CacheState.NONE;

    /** Name of the item's file inside AudioCacheMap.getDirectory(); "" when none. */
    public String fileName = "";

    /** Stored resume position of the item, in the player's seek units. */
    int progress;

    /** Temporary path recorded for a download in progress; not persisted. */
    String tempPath;

    CacheItem()
    {
    }

    /** A copy that shares nothing with this item, used when maps are merged. */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.saved = saved;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        item.tempPath = tempPath;
        return item;
    }

    /**
     * The shared record returned when there is no cache to ask. It is not saved, has state NONE
     * and no file; callers only read it.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
