/*
 * Two stateless lookups for the share texts: the index is a constant and the name is resolved
 * through the given context's resources.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Context;

/**
 * Station facts used by the share texts. The app is one station, so its index is 0 and its name
 * is the app name.
 */
public class AppInfo {

    /**
     * @param context -- app context
     * @return index of this station
     */
    public static int getStationId(Context context) {
        // The context is not consulted.
        return 0;
    }

    /**
     * @param context   -- app context
     * @param stationId -- index of the station, from getStationId
     * @return name of the station
     */
    public static String getStationName(Context context, int stationId) {
        // stationId is ignored, so every index gives the same name.
        return context.getString(R.string.app_name);
    }
}
