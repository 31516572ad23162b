package com.garnerix.djremixkawenimerry;

/**
 * The tags that TrackDetailsCallback shows beside the item's own title and description.
 */
class TrackDetails {
    String artist;
    String album;
    String year;
}
