/*
 * Looks up resource ids and colors in a context's current theme, and wraps a context in another
 * theme. The color helpers share one private reader whose fallback makes the lookups chainable:
 * the accent color falls back to the primary color, which falls back to 0.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public class ThemeUtils {

    /**
     * @param context -- context whose theme is read
     * @param attr    -- theme attribute
     * @return resource id the attribute refers to, or 0 when the theme does not set it
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final value's resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute resolves to an inline value and not to a
            // resource.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @param context -- base context
     * @param themeId -- theme or theme overlay laid over the context's theme
     * @return context using that theme
     */
    public static Context getThemedContext(Context context, int themeId) {
        // The wrapper overlays themeId on the base context's theme without changing the base
        // context.
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * @param context -- context whose theme is read
     * @param attr    -- theme attribute holding a color
     * @return the color, or 0 when the theme does not set it
     */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    /**
     * @param context -- context whose theme is read
     * @return the theme's colorAccent, or its colorPrimary when no accent is set
     */
    public static int getAccentColor(Context context) {
        // The inner call is evaluated first. A theme with only colorPrimary returns that primary
        // color, and a theme with neither returns 0.
        return getAttrColor(context, R.attr.colorAccent, getAttrColor(context, R.attr.colorPrimary, 0));
    }

    /**
     * Color of an indicator that is off.
     *
     * @param context  -- context whose theme is read
     * @param fallback -- color used when the theme sets no colorPrimary
     * @return the theme's colorPrimary, or the fallback
     */
    public static int getIndicatorColor(Context context, int fallback) {
        return getAttrColor(context, R.attr.colorPrimary, fallback);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        // obtainStyledAttributes reads through the context's theme, so a themed wrapper from
        // getThemedContext gives that theme's values.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        // The array must be recycled after the color is read, and it must not be used afterwards.
        values.recycle();
        return color;
    }
}
