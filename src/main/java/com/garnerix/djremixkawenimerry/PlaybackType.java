/*
 * Names the four ways a track is played and converts the words of the track type resource arrays
 * into those constants, folding station playlists into STREAM.
 */
package com.garnerix.djremixkawenimerry;

import java.util.Locale;

/**
 * How a track is played. It is the kind of an {@link AudioItem} (from the type words of the
 * *_track_types resource arrays) and also the player-type preference.
 */
public enum PlaybackType {
    /** A live stream from a URL; never downloaded. */
    STREAM,
    /** A file in the APK assets, relative to the playlist's audio folder. */
    ASSET,
    /** A local file path. */
    FILE,
    /** A remote audio file that can be downloaded into the cache. */
    REMOTE;

    /** The type word of a station playlist (.pls/.m3u) that is resolved into streams. */
    static final String WORD_PLAYLIST = "playlist";

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * Maps a type word of a *_track_types array ("asset", "file", "remote", "stream" or
     * "playlist") to its type. A station playlist plays as a stream, so "playlist" gives STREAM.
     */
    static PlaybackType fromWord(String word) {
        if (WORD_PLAYLIST.equals(word)) {
            return STREAM;
        }
        // Matching ignores case through the US upper-casing, so "Remote" gives REMOTE. An unknown
        // word makes valueOf throw IllegalArgumentException, and a null word throws
        // NullPointerException here, because the playlist test above is false for null.
        return valueOf(word.toUpperCase(Locale.US));
    }
}
