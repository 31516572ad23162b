/*
 * Describes one track as a uri plus display text and a playback type, and moves it between
 * components by writing its seven fields to a Parcel in a fixed order that the private Parcel
 * constructor reads back in the same order. Identity goes through areSame, which ignores artist,
 * album and year, so two items with different tags still count as the same row.
 */
package com.garnerix.djremixkawenimerry;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. It crosses Bundles and Intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Asset path, file path or URL of the track; also the cache key. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public PlaybackType playbackType;

    /** The shared placeholder; its empty uri matches no real row. */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlaybackType.FILE);

    /**
     * Only these four fields are set, so artist, album and year stay null until someone assigns
     * them.
     */
    public AudioItem(String uri, String title, String description, PlaybackType playbackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playbackType = playbackType;
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them, so reordering either side
     * shifts every field by one.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws for a null or unknown name, so a parcel must come from writeToParcel with
        // a non-null type.
        playbackType = PlaybackType.valueOf(in.readString());
    }

    /**
     * True when the uri is a network URL.
     */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * True when the uri names a file in the APK assets.
     */
    public boolean isAsset() {
        return playbackType == PlaybackType.ASSET;
    }

    /**
     * True when the track may be downloaded into the audio cache.
     */
    public boolean isDownloadable() {
        return playbackType == PlaybackType.REMOTE;
    }

    public boolean isSameItem(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * Placeholder that matches no real row, e.g. when another playlist is playing.
     */
    public static AudioItem empty() {
        // Every caller gets this one instance, so its public fields must not be changed.
        return EMPTY;
    }

    /**
     * Same uri, title, description and type. False when either item is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        // TextUtils.equals counts two nulls as equal, so items whose titles are both null can
        // still match on the other fields.
        return TextUtils.equals(a.uri, b.uri)
                && TextUtils.equals(a.title, b.title)
                && TextUtils.equals(a.description, b.description)
                && a.playbackType == b.playbackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format the Parcel constructor expects. playbackType must be
        // non-null, because name() is called on it.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(playbackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
