package com.garnerix.djremixkawenimerry;

/**
 * Marks an object that listens to the audio cache. AudioCacheService implements it, and the
 * screens keep a field of this type; it declares no methods.
 */
public interface CacheListener
{
}
