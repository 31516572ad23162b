package com.garnerix.djremixkawenimerry;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garnerix.djremixkawenimerry.Playlist.PlaylistBuilder;
import com.garnerix.djremixkawenimerry.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio626960_PlaylistManager extends IntentService {

	/**
	 * IntentService runs every request on one worker thread named by this string, one at a time in
	 * arrival order.
	 */
	public Audio626960_PlaylistManager() {
		super("Audio626960_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist,
	 * regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent newLoadIntent = new Intent(ACTION_LOAD, null,
				context, Audio626960_PlaylistManager.class);
		newLoadIntent.putExtra(EXTRA_FILENAME,
				filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// however old it is. An intent without this extra falls back to DAY_MILLIS instead.
		newLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return newLoadIntent;
	}

	/**
	 * Returns the playlist only if the file opened, the loader was neither cancelled nor failed,
	 * and the age check passed. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader was cancelled or failed without an exception, the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			PlaylistStatus tmpStatus;

			try {
				// Age is measured from the moment before open is called.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.open(
						// This ContextWrapper is an IntentService which subclasses ContextWrapper
					this, filename);

				if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()) {
					long playlistAge = nowMillis - playlistLoader.lastModified;

					// A negative age means lastModified lies in the future, which also counts as
					// stale. Example: maxAgeMillis 86400000 and a file modified 25 hours ago gives
					// an age of 90000000, so STALE and nothing is read.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

				// Null marks the no-exception path, so only the catch blocks below overwrite the
				// status set above.
				tmpStatus = null;
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to keep a missing file apart from a read error.
				tmpStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				tmpStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}

			if (tmpStatus != null) {
				setStatus(tmpStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by writeStatus, so other components can query it without a
	 * service instance. Returns UNKNOWN when none was written. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PLAYLIST_MANAGER, Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER + FULL_STOP;
	}

	/**
	 * Static, so the playlist outlives each service instance. IntentService stops itself once its
	 * queue is empty.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String newFilename) {
		if (playlist != null && newFilename != null && ! "".equals(newFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, newFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(newFilename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(newFilename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(newFilename, null);
		}
	}

	/**
	 * Keeps the field and the persisted copy in step. The field feeds onDestroy and the STATUS
	 * extras; the persisted copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String newFilename) {
		// Broadcast playlist saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				PLAYLIST_MANAGER, Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so call setStatus before this.
	 */
	private void broadcastError(String filenameOrNull, String newPlaylistIdOrNull) {
		// Broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER + ".broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filenameOrNull != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrNull);
		}
		if (newPlaylistIdOrNull != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistIdOrNull);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The broadcast manager must exist before onHandleIntent runs, since every outcome ends in a
	 * broadcast.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the LocalBroadcastManager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so only loading is cancelled. Expansion is
		// cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending()
					|| playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.State.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending()
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// PROCESS A LOAD INTENT

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the playlist must be at most one day old.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DAY_MILLIS);

				if (filename != null && ! "".equals(filename)) {
					Playlist playlistLoaded = loadPlaylist(filename, maxAgeMillis);

					// A cancel that arrived during the load takes precedence: the playlist is not
					// made current and CANCELLED_LOADING is broadcast as an error.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlistLoaded != null) {
						if (playlistLoaded != null) {
							// Broadcast playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, so receivers calling
							// getCurrentPlaylist get this playlist.
							setCurrentPlaylist(playlistLoaded);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast playlist not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader was cancelled or failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// PROCESS AN EXPAND INTENT

				Playlist currentPlaylist = getCurrentPlaylist();

				// Expanding needs a current playlist from an earlier load.
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// A missing id defaults to 0, which getStringArray cannot resolve; it throws
					// Resources.NotFoundException.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion. A null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlistExpanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else {
						if (currentPlaylist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// Build expanded Playlist

								playlistExpander =
										new PlaylistBuilder(currentPlaylist.id,
												currentPlaylist.name);
								if (playlistExpander != null) {
									String[] tracks = resources.getStringArray(filesArrayResId);
									String[] titles = resources.getStringArray(titlesArrayResId);
									String[] descriptions =
											resources.getStringArray(descriptionsArrayResId);
									String[] trackTypes =
											resources.getStringArray(trackTypesArrayResId);
									// The header fields are carried over with the id and name;
									// only tracks are added.
									playlistExpander.title = currentPlaylist.title;
									playlistExpander.creator = currentPlaylist.creator;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.version = currentPlaylist.version;
									playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
									playlistExpanded =
											playlistExpander.expand(tracks, titles,
													descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked even when build returned a playlist, so a cancel during expand or
					// build still ends in CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistExpanded);

						if (playlistExpanded != null) {
							// Broadcast playlist expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, as with a load.
							setCurrentPlaylist(playlistExpanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast and overwrites the status with SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// PROCESS A SAVE INTENT

				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because intents for onHandleIntent wait
		// behind the running request. The fields it writes are volatile so the worker sees them.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so any load or expand this instance still handles is reported as
			// cancelled.
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.State.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
					// Instance of the LocalBroadcastManager
	private static final String PLAYLIST_MANAGER = "com.garnerix.djremixkawenimerry.Audio626960.PlaylistManager";
	// Prefix of the intent extras, which lacks the "Audio626960" part of PLAYLIST_MANAGER
	private static final String PLAYLIST_MANAGER_EXTRAS = "com.garnerix.djremixkawenimerry.PlaylistManager";

	/** Action to load an existing Playlist. */
	private static final String ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";

	/** Action to expand the current Playlist with tracks from resource arrays. */
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";

	/** Action to save the current Playlist. */
	private static final String ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";

	/**
	 * In-band intent that requests cancellation.
	 */
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER + ".action.CANCEL";

	/** Extra consisting of the filename of the playlist. */
	private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRAS + ".extra.FILENAME";

	/**
	 * Request extra consisting of the maximum age (ie. {@code (System.currentTimeMillis() - lastModified)}
	 * before the playlist is considered too old to be used.<br>
	 * Set this to zero if age is not a consideration.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRAS + ".extra.MAX_AGE_MILLISECS";

	/** Request extra consisting of the resource id of a string array with the files to expand the playlist with. */
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRAS + ".extra.FILES_RES_ID";

	/** Request extra consisting of the resource id of a string array with the titles of the files. */
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRAS + ".extra.TITLES_RES_ID";

	/** Request extra consisting of the resource id of a string array with the descriptions of the files. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRAS + ".extra.DESCRIPTIONS_RES_ID";

	/** Request extra consisting of the resource id of a string array with the track types of the files. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRAS + ".extra.TRACK_TYPES_RES_ID";

	/** Extra consisting of the playlist's ID. */
	private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRAS + ".extra.PLAYLIST_ID";

	/** Response extra consisting of the status of this instance of the playlist manager. */
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRAS + ".extra.STATUS";

	/**
	 * Flag to be attached to an ACTION_EXPAND intent to request
	 * that the playlist be saved after expanding.<br/>
	 * The file to save it to is specified by EXTRA_FILENAME
	 * that must also be included in the intent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PLAYLIST_MANAGER_EXTRAS + ".extra.SAVE_AFTER_EXPANDING";

	/** Default maximum age of a loaded playlist: one day. */
	private static final long DAY_MILLIS = 86400000L;

	/**
	 * The key under which the status name is stored in the PLAYLIST_MANAGER preferences.
	 */
	private static final String KEY_STATUS = "STATUS";
	private static final String FULL_STOP = ".";
}
