/*
 * Holds process-wide cache switches as package-visible static fields, with public getters for code
 * outside the package. Each switch keeps its initial value until code in this package assigns it.
 */
package com.garnerix.djremixkawenimerry;

/**
 * Global switches for the audio cache. They take no Context, so they are plain static flags,
 * all on by default.
 */
public final class CachePolicy
{
    /** Whether downloads may be started and cached files deleted. */
    static boolean allowed = true;

    /** Whether cached files may be used; when off, every saved record is marked not saved. */
    static boolean cachingEnabled = true;

    /** Whether queued items are downloaded again automatically. */
    static boolean autoDownloadEnabled = true;

    private CachePolicy()
    {
    }

    public static boolean isAllowed()
    {
        return allowed;
    }

    public static boolean isCachingEnabled()
    {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return autoDownloadEnabled;
    }
}
