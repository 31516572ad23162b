package com.garnerix.djremixkawenimerry;

/**
 * Receives a file's track details; TrackDetailsDialogCallback implements it.
 */
interface TrackDetailsCallback {

    /** Called with the track details, or null when there are none. */
    void onResult(TrackDetails details);
}
