package com.garnerix.djremixkawenimerry;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network. Ads are not part of this rebuild; this class only lets the
 * screens' ad calls run. It loads and shows nothing.
 */
public class AdManager {

    /**
     * Would load an ad into the layout. Does nothing.
     *
     * @param activity -- screen showing the ad
     * @param adLayout -- layout that would hold the ad
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh ads when a screen restarts. Does nothing.
     */
    public static void onActivityRestart() {
    }
}
