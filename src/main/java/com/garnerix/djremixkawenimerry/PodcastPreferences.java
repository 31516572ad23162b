/*
 * Reads the stored player type from the default shared preferences, and falls back to streaming
 * when nothing has been stored yet.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public class PodcastPreferences {

    /** Preference key of the player type, stored as a PlaybackType name */
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * @param context -- context of the preferences
     * @return stored player type, or STREAM when none is stored
     */
    public static PlaybackType getPlaybackType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        if (name == null) {
            return PlaybackType.STREAM;
        }
        // valueOf throws IllegalArgumentException when the stored text matches no PlaybackType
        // constant, so stored names must follow the enum's constant names.
        return PlaybackType.valueOf(name);
    }
}
