package com.garnerix.djremixkawenimerry;

/**
 * Told by AudioCacheMap about each change of an item's status or saved flag.
 */
public interface StatusListener
{
    /**
     * @param key   the item's uri
     * @param state the item's state after the change
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
