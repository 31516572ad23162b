/*
 * Base activity for the app's screens. onCreate lets the framework set up the activity first and
 * then calls the subclass's setContentView() hook, so each subclass inflates its own layout. The
 * abstract methods make every subclass report its analytics title and type, its parent class
 * names, and whether it uses a toolbar, a custom window color or a detail layout. ParentChecker
 * uses those parent names to decide whether a parent screen exists, and setToolbarTitle writes to
 * whichever title surface the theme provides. The empty hooks give subclasses optional points for
 * toolbar colors, delayed ads and extra menu items.
 */
package com.garnerix.djremixkawenimerry;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. onCreate sets the screen's own layout through setContentView(),
 * so a subclass can look up its views right after super.onCreate. The title goes to the support
 * action bar of the AppCompat theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen can be reached from an activity.
     */
    public static class ParentChecker {

        /**
         * A parent is reachable when one of the activity's parent class names is a class that
         * can be loaded. The style is not used.
         *
         * @param activity -- activity whose parents are checked
         * @param style    -- style of the parent screen
         * @return true if at least one parent class exists
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The names come from the subclass and are tried in array order; the first one that
            // loads ends the search.
            String[] names = activity.getParentClassNamesArray();
            // A null array counts the same as an empty one, so the result is false.
            if (names != null) {
                for (String name : names) {
                    try {
                        // Passing false loads the class without running its static initializers,
                        // and the activity's own class loader is used so the app's classes are
                        // found.
                        Class.forName(name, false, activity.getClassLoader());
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app; the next name is tried.
                    }
                }
            }
            // Reached for a null array, an empty one, or when no name loads.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the AppCompat window setup is done before the subclass sets
        // its layout.
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /** Set the content view of the screen. */
    protected abstract void setContentView();

    /**
     * @return activity title for analytics
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return activity type for analytics
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return true if the activity handles a custom window color
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return fully qualified class names of the parent activities
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return true if this is a detail activity
     */
    protected abstract boolean isDetailActivity();

    /**
     * @return true if the toolbar is enabled
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * @return true if the parent activity can be reached
     */
    protected abstract boolean isParentReachable();

    /**
     * Hook for toolbar swatch colors; -1 means no color. The base does nothing.
     *
     * @param toolbarColor -- toolbar color
     * @param accentColor  -- accent color
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /**
     * Set the title shown in the action bar, or the window title when there is no action bar.
     *
     * @param resId -- string resource id of the title
     */
    public void setToolbarTitle(int resId) {
        // Null when the theme supplies no action bar and no toolbar has been set as one.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called when an ad load was delayed. The base does nothing.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finish creating the options menu the subclass has inflated. The base adds no items.
     *
     * @param inflater   -- menu inflater
     * @param menu       -- options menu
     * @param extraItems -- whether the base should add items of its own
     * @return true, so the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        // The signature differs from Activity.onCreateOptionsMenu(Menu), so the framework never
        // calls this overload; it runs only when a subclass calls it, and inflater and extraItems
        // are ignored here.
        return true;
    }
}
