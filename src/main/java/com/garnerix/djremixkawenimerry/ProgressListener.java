package com.garnerix.djremixkawenimerry;

/**
 * Receives the result of a metadata task (Audio626973's listeners). Both methods are called on
 * the main thread.
 */
interface ProgressListener {

    /**
     * Called with the result: a ShoutcastInfo from StreamInfoTask, or from AssetInfoTask and
     * FileMetadataTask an ArrayList whose element 0 is a Map of tag names (title, artist,
     * album_artist, album, year) to their String values.
     */
    void onProgress(Object result);

    /**
     * Called instead of onProgress when the load failed; the argument is the exception.
     */
    void onError(Object result);
}
