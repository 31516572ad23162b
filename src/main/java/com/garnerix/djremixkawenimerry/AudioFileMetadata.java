/*
 * Plain holder for the title, album, artist and year tags, with no logic of its own.
 */
package com.garnerix.djremixkawenimerry;

/**
 * Tags read from an audio file. A field is null when the file has no such tag.
 */
class AudioFileMetadata {
    public String title;
    public String album;
    public String artist;
    public String year;
}
