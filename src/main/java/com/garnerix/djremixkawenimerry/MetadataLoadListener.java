package com.garnerix.djremixkawenimerry;

/**
 * Receives the result of a metadata task (Audio626974's listeners). The tasks do not know the
 * item, so track is always null; the listeners use the item they captured. Called on the main
 * thread.
 */
interface MetadataLoadListener {

    /** Called while the load runs. */
    void onTrackLoadProgress(AudioItem track);

    /** Called when the load failed; lastInfo is null when there is no stream info. */
    void onTrackLoadFail(AudioItem track, ShoutcastInfo lastInfo);

    /** Called with a file's tags. */
    void onTrackLoadComplete(AudioItem track, AudioFileMetadata metadata);

    /** Called with a stream's status. */
    void onTrackLoadComplete(AudioItem track, ShoutcastInfo shoutcastInfo);
}
