package com.garnerix.djremixkawenimerry;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * It reports results as local broadcasts and keeps its status in shared preferences so other
 * components can read it.
 */
public class Audio626973_PlaylistManager extends IntentService {

    /**
     * Constants
     **/
    public static final String ACTION_PREFIX =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.";
    public static final String ACTION_LOAD =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.action.CANCEL";

    public static final String BCAST_PLAYLIST_LOADED =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garnerix.djremixkawenimerry.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_LOCATION =
            "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager";
    /**
     * Default age limit of 24 hours (24 × 60 × 60 × 1000 = 86400000 ms). It applies only when an
     * ACTION_LOAD intent has no MAX_AGE_MILLISECS extra.
     */
    private static final long LOAD_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static variables
     **/
    private static Playlist currentPlaylist;           // The current active playlist

    /**
     * Normal variables
     **/
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand() and onDestroy() touch these on the main thread while
     * onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelRequested;
    /**
     * Copied into the STATUS extra of NOT_LOADED and ERROR broadcasts, so setStatus() must run
     * before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    /**
     * Creates an instance of the playlist manager service
     */
    public Audio626973_PlaylistManager() {
        // Names the worker thread.
        super("Audio626973_PlaylistManager");
    }

    ////////////////////////////////////////////////////////////////////////////
    ///
    /// Static methods
    ///
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an intent with action ACTION_LOAD, and extras FILENAME and MAX_AGE_MILLISECS
     *
     * @param ctx      context
     * @param filename The file to load
     * @return the newly created intent
     */
    static Intent
    createLoadIntent (Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio626973_PlaylistManager.class);

        // Add extras
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist(), so this intent accepts a file of any age
        // instead of the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    } // createLoadIntent()

    /**
     * Returns the current playlist
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;

    } // getCurrentPlaylist()

    /**
     * Returns whether a playlist is currently being expanded.
     *
     * @param ctx context
     * @return true if a playlist is currently being expanded, otherwise false.
     */
    static boolean isExpanding (ContextWrapper ctx) {
        // Reads the persisted status rather than the service field, so it works from any component
        // while this service is not running.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;

    } // isExpanding()

    /**
     * Returns whether a playlist is currently being loaded, or expanded
     *
     * @param ctx context
     * @return true if a playlist is currently being loaded or expanded, otherwise false.
     */
    static boolean isLoading (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    } // isLoading()

    /**
     * Returns whether a playlist is currently being saved, or expanded
     *
     * @param ctx context
     * @return true if a playlist is currently being saved or expanded, otherwise false.
     */
    static boolean isSavingOrExpanding (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    } // isSavingOrExpanding()

    /**
     * Set the current playlist
     *
     * @param playlist The current playlist
     */
    static void setCurrentPlaylist (Playlist playlist) {
        // Static state shared with the rest of the process. It is also replaced by the loaded and
        // expanded broadcasts.
        currentPlaylist = playlist;

    } // setCurrentPlaylist()

    /**
     * Gets the playlist status stored in the preferences.
     *
     * @param ctx context
     * @return The playlist status.
     */
    static PlaylistStatus readStatus (ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_LOCATION, Context.MODE_PRIVATE);
        // UNKNOWN is returned until the service has stored a status.
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name; valueOf throws
            // IllegalArgumentException for any other text.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;

    } // readStatus()

    /**
     * Gets the action prefix for intents and broadcasts.
     *
     * @return The action prefix for intents and broadcasts.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX;

    } // getActionPrefix()

    ////////////////////////////////////////////////////////////////////////////
    ///
    /// Normal methods
    ///
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Loads a playlist from the given file and updates the status.
     *
     * @param filename     Name of the file from which to load the playlist.
     * @param maxAgeMillis The maximum age, in milliseconds, of the file.
     *                     If the file is older, the status is set to STALE and no playlist is returned.
     *                     If the maxAgeMillis is zero or negative, then the age is not checked.
     * @return The loaded playlist, or null.
     */
    private Playlist
    loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read the file
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel or failure the status is left as the caller set it, normally LOADING.
                if (loader.isCancelled() || loader.isFailed()) return playlist;

                // If file is too old, then ignore it
                long fileAgeMillis = currentTime - loader.lastModified;
                // A timestamp in the future (negative age) also counts as stale. Example: limit
                // 86400000, file written 25 h ago, age 90000000 > limit, so STALE.
                if (maxAgeMillis > 0L &&
                        (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Get the parsed playlist
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told before PLAYLIST_LOADED is broadcast by the caller.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    } // loadPlaylist()

    /**
     * Saves the given playlist.
     * If the playlist was successfully saved, then a PLAYLIST_SAVED broadcast will be sent,
     * with FILENAME as an extra.
     * If the playlist could not be saved, then an ERROR broadcast will be sent.
     *
     * @param playlist The playlist to save
     * @param filename The filename to which to write the playlist.
     */
    private void
    savePlaylist (Playlist playlist, String filename) {
        // Null playlist, null filename and empty filename are all reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader kept from an earlier load, so onDestroy() and cancel act on this
        // writer.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    } // savePlaylist()

    /**
     * Sets the current playlist status
     *
     * @param status The current playlist status.
     */
    private void setStatus (PlaylistStatus status) {
        // The field feeds the broadcast extras; the preference feeds readStatus() in other
        // components. Both must change together.
        this.status = status;
        writeStatusPref("STATUS", status);

    } // setStatus()

    /**
     * Write the playlist status to the preferences
     *
     * @param key    The key
     * @param status The status value
     */
    private void writeStatusPref (String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_LOCATION,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus() sees the new value once this
                // returns. Blocking is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }

    } // writeStatusPref()

    /**
     * Makes the playlist current and broadcasts a PLAYLIST_LOADED message,
     * with extras FILENAME and PLAYLIST_ID.
     *
     * @param playlist The loaded playlist.
     * @param filename The filename from which the playlist was loaded.
     */
    private void broadcastPlaylistLoaded (Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers calling getCurrentPlaylist() already see the new
        // playlist. The playlist must not be null.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);

    } // broadcastPlaylistLoaded()

    /**
     * Broadcasts a PLAYLIST_NOT_LOADED message, with extras STATUS and FILENAME.
     *
     * @param filename The filename from which the playlist could not be loaded.
     */
    private void broadcastPlaylistNotLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    } // broadcastPlaylistNotLoaded()

    /**
     * Makes the playlist current and broadcasts a PLAYLIST_EXPANDED message,
     * with PLAYLIST_ID as an extra.
     *
     * @param playlist The expanded playlist.
     */
    private void broadcastPlaylistExpanded (Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers see the expanded playlist as current.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);

    } // broadcastPlaylistExpanded()

    /**
     * Broadcasts a PLAYLIST_SAVED message.
     *
     * @param filename The filename to which the playlist was saved.
     */
    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    } // broadcastPlaylistSaved()

    /**
     * Broadcasts an ERROR message.
     *
     * @param filename   The filename involved, or null.
     * @param playlistId The ID of the playlist involved, or null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        // Null extras are left out, so receivers get no FILENAME or PLAYLIST_ID key when nothing
        // is known.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);

    } // broadcastError()

    ////////////////////////////////////////////////////////////////////////////
    ///
    /// Service lifecycle methods
    ///
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate () {
        super.onCreate();

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

    } // onCreate()

    @Override
    public void onDestroy () {
        // Cancel loader
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            // The loader is not cancelled while SAVING, so a write in progress is not marked
            // cancelled when the service stops.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // Cancel expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    } // onDestroy()

    ////////////////////////////////////////////////////////////////////////////
    ///
    /// Thread methods, and methods that run on separate threads
    ///
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent (Intent intent) {
        // Null intents, for example after a restart, are ignored without changing status.
        if (intent == null) return;

        // Get the action from the intent
        final String action = intent.getAction();

        ////////////
        // ACTION_LOAD
        ////////////

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoading() is true even while the filename is being
            // checked.
            setStatus(PlaylistStatus.LOADING);

            // Get the filename and maxAgeMillis from the extras
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    LOAD_MAX_AGE_MILLISECS);

            // Filename must be present
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Check whether we cancelled during the load
            if (cancelRequested ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If we have a successful playlist, then broadcast a PLAYLIST_LOADED message
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);

            } else {
                broadcastPlaylistNotLoaded(filename);
            }

        }

        ////////////
        // ACTION_EXPAND
        ////////////

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // If there is no current playlist, then there is nothing to do.
            Playlist oldPlaylist = getCurrentPlaylist();
            // Expansion works only on the playlist already made current by a load.
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured now for the error broadcasts that follow.
            String playlistId = oldPlaylist.id;

            // Get the resource IDs, etc.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename is not equal to "", so a null filename with the flag set still
            // reaches savePlaylist(), which reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // If cancellation requested, then do not expand
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }

            // Expand the current playlist. Only expand if there is
            // a current playlist and valid resources
            else if (oldPlaylist != null) {
                Resources res = getResources();
                if (res != null) {

                    // Create the playlist expander and expand the playlist
                    expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] types = res.getStringArray(typesResId);
                        expander.title = oldPlaylist.title;
                        expander.creator = oldPlaylist.creator;
                        expander.description = oldPlaylist.description;
                        expander.version = oldPlaylist.version;
                        expander.ownerClassName = oldPlaylist.ownerClassName;
                        playlist = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // Check whether we cancelled during the expansion
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Notify the audio service, broadcast the expanded playlist and save it if requested
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                // Send a PLAYLIST_EXPANDED message with the new playlist ID
                if (playlist != null) {
                    broadcastPlaylistExpanded(playlist);
                }

                if (saveAfterExpanding) {
                    // Runs only after EXPANDED has been broadcast, so SAVED or ERROR follows it.
                    savePlaylist(playlist, filename);
                }
            }

            // Failed to expand the playlist, and broadcast an ERROR message
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        }

        ////////////
        // ACTION_SAVE
        ////////////

        else if (ACTION_SAVE.equals(action)) {
            // Also set for a null current playlist or filename; savePlaylist() then replaces it
            // with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }

        ////////////
        // ACTION_CANCEL
        //
        // onStartCommand() already handles cancellation requests, so there is no need to do
        // anything here
        ////////////

        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation was performed in the onStartCommand() method
        }


    } // onHandleIntent()

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
     * already running on the worker thread. The cancel intent is still queued by super and ends in
     * the empty ACTION_CANCEL branch.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Handle cancellation commands immediately
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;

            // Request loader and expander to stop
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);

    } // onStartCommand()

}
