/*
 * Holds one parsed Shoutcast status line as immutable values, plus a single shared instance that
 * stands for "no info". StreamInfoTask builds instances from the server's status page, and the
 * song title is normalised so readers never meet null.
 */
package com.garnerix.djremixkawenimerry;

/**
 * The status of a Shoutcast stream, as read from its server's status page (see StreamInfoTask).
 * The screens show it in the track info dialog.
 */
class ShoutcastInfo {

    /** The one "no stream info" marker; the screens compare it by reference. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    final int currentListeners;
    /** 1 when the stream has a source connected (online), 0 when it has none (offline). */
    final int status;
    /** Most listeners since the server started. */
    final int peakListeners;
    /** Listener slots the server allows. */
    final int maxListeners;
    /** Distinct listeners connected now. */
    final int uniqueListeners;
    /** Stream bitrate in kbps. */
    final int bitrate;
    /** Title of the song playing now; never null. */
    private final String songTitle;

    /**
     * The arguments come in the order of the status line.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title from a caller is stored as "", which keeps getSongTitle free of null
        // checks.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Returns the shared marker for "no stream info"; it is always the same object.
     */
    static ShoutcastInfo empty() {
        // A parsed page with all zeros and an empty title is a different object, so a reference
        // comparison never mistakes it for this marker.
        return EMPTY;
    }

    /**
     * Returns the current song title, or "" when the server sent none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
