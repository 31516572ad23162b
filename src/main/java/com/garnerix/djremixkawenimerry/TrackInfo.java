/*
 * Artist, album and year tags, each null until set.
 */
package com.garnerix.djremixkawenimerry;

/**
 * The tags that TrackInfoCallback shows beside the item's own title and description.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
