package com.garnerix.djremixkawenimerry;

/**
 * Receives a file's track info; Audio626974_TrackDetailsDialogCallback and
 * TrackDetailsDialogCallback implement it.
 */
interface TrackInfoCallback {

    /** Called with the track info, or null when there is none. */
    void onTrackInfo(TrackInfo trackInfo);
}
