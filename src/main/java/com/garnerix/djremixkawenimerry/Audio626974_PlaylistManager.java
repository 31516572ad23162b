/*
 * Background service that loads, expands and saves a Playlist, records each step's PlaylistStatus
 * in a private SharedPreferences file, and reports outcomes through LocalBroadcastManager. Load,
 * expand and save intents are queued and handled one at a time on the worker thread by
 * onHandleIntent. Cancel intents are caught earlier in onStartCommand, which sets the volatile
 * flag and the loader or expander state that the worker checks after each step. A successful load
 * or expand becomes the static currentPlaylist, so expand and save act on whatever the last
 * success produced. Static helpers read the stored status so other components can ask whether work
 * is in progress.
 */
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

public class Audio626974_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread. broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset in this class, so later load or expand intents
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio626974_PlaylistManager() {
		super(Audio626974_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Replaced on every load and save, so a cancel or onDestroy marks only the most recent loader
	 * as CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/** Data attributes for Intent communications */
	final static String INTENTPARAM_FILENAME = "com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILENAME";
	final static String INTENTPARAM_PLAYLIST_ID="com.garnerix.djremixkawenimerry.PlaylistManager.extra.PLAYLIST_ID";
	final static String INTENTPARAM_FILES_RES_ID="com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILES_RES_ID";
	final static String INTENTPARAM_TITLES_RES_ID="com.garnerix.djremixkawenimerry.PlaylistManager.extra.TITLES_RES_ID";
	final static String INTENTPARAM_DESCRIPTIONS_RES_ID="com.garnerix.djremixkawenimerry.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String INTENTPARAM_TRACK_TYPES_RES_ID="com.garnerix.djremixkawenimerry.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String INTENTPARAM_STATUS="com.garnerix.djremixkawenimerry.PlaylistManager.extra.STATUS";
	final static String INTENTPARAM_MAX_AGE_MILLISECS="com.garnerix.djremixkawenimerry.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String INTENTPARAM_SAVE_AFTER_EXPANDING="com.garnerix.djremixkawenimerry.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	final static String ACTIONPREFIX =
			"com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.action.";

	final static String BROADCASTPREFIX =
			"com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.";

	private final static String SHARED_PREF_FILE = "com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager";

	// Status Key
	private final static String STATUS = "STATUS";

	final static String ACTION_LOAD = ACTIONPREFIX+"LOAD";
	final static String ACTION_EXPAND = ACTIONPREFIX+"EXPAND";
	final static String ACTION_SAVE = ACTIONPREFIX+"SAVE";
	final static String ACTION_CANCEL = ACTIONPREFIX+"CANCEL";

	public final static String BROADCAST_ERROR=BROADCASTPREFIX+"ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED =
			BROADCASTPREFIX+"PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCASTPREFIX+"PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED=BROADCASTPREFIX+"PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCASTPREFIX+"PLAYLIST_SAVED";

	private LocalBroadcastManager broadcastManager;

	// Remember the most recently loaded or expanded playlist for the duration of the
	// process's existence. Clients that request the current Playlist, via
	// getCurrentPlaylist(), will get this particular instance.
	private static Playlist currentPlaylist;

	/**
	 * Builds an explicit intent for this service; without the max-age extra, onHandleIntent would
	 * apply its default of 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent=new Intent(ACTION_LOAD, null, context,
				Audio626974_PlaylistManager.class);
		intent.putExtra(INTENTPARAM_FILENAME, filename);
		// Force a load of the Playlist, by making age of existing file immaterial.
		intent.putExtra(INTENTPARAM_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	/** Loads a playlist from a file.
	 *  Returns null if the file is missing, older than maxAge millisecs, or could not
	 *  be read; the outcome is stored as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		if (loader==null) return playlist;

		try {
			// The time is taken before open, so the age is measured from the moment the request
			// started.
			long now=System.currentTimeMillis();
			// throws FileNotFoundException if the file doesn't exist
			loader.open(this,filename);
			if (loader.isCancelled() || loader.isFailed()) return playlist;
			// Example: with maxAge 86400000 and a file modified two days ago, timeDiff is
			// 172800000, which exceeds maxAge, so STALE is stored and null returned; a negative
			// timeDiff, from a modification time in the future, is also treated as stale.
			long timeDiff = now - loader.lastModified;
			// Only load the playlist if it is no older than maxAge millisecs.
			// If maxAge is 0, the playlist's age is ignored.
			if (maxAge>0L &&
					(timeDiff < 0 || timeDiff > maxAge)) {
				status = PlaylistStatus.STALE;
				storeStatus(STATUS, status);
				return playlist;
			}
			// AudioService hears about the playlist here, before onHandleIntent sends the loaded
			// broadcast.
			playlist=loader.read(this);
			status=PlaylistStatus.FRESH;
			storeStatus(STATUS, status);
	
			// Hand the loaded playlist to the AudioService.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			status=PlaylistStatus.NOT_FOUND;
			storeStatus(STATUS, status);
		} catch (IOException e) {
			e.printStackTrace();
			status=PlaylistStatus.ERROR_LOADING;
			storeStatus(STATUS, status);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * for a stored string that isn't a constant name, but storeStatus only ever writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREF_FILE,Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/** Returns the prefix shared by this service's names.
     * 
     * @return the prefix
     */
    public static String getPackagePrefix() {
    	return "com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.";
    }

	/**
	 * Replaces the playlist that later expand and save intents operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the outcome.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		// A null or empty filename, or no playlist, stores ERROR_SAVING and broadcasts an error
		// carrying that status.
		if (playlist==null || filename==null || "".equals(filename)) {
			status=PlaylistStatus.ERROR_SAVING;
			storeStatus(STATUS, status);
			broadcastError(filename,null);
			return;
		}
		status=PlaylistStatus.SAVING;
		storeStatus(STATUS, status);
		// Stored in the shared field, so a cancel intent arriving during the write can reach this
		// loader.
		loader=new Playlist.PlaylistLoader(playlist);
		if (loader==null) return;
		try {
			loader.write(this,filename);
			status=PlaylistStatus.SAVED;
			storeStatus(STATUS, status);
		} catch (IOException e) {
			e.printStackTrace();
			status=PlaylistStatus.ERROR_SAVING;
			storeStatus(STATUS, status);
			broadcastError(filename,null);
			return;
		}
		// Sent only after write returns without an IOException.
		broadcastPlaylistSaved(filename);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENTPARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so readStatus called from another component right afterwards
	 * sees the new value.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers learn which failure happened from the status extra; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(INTENTPARAM_STATUS,status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(INTENTPARAM_FILENAME, filename);
		}
		if (playlistId !=null) {
			broadcastIntent.putExtra(INTENTPARAM_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks use the persisted status rather than the instance field, so they work from any
	 * component without a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.LOADING ||
				status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.SAVING ||
				status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method relies on it.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled; an expander still running is
		// always cancelled.
		if (status!=PlaylistStatus.SAVING) {
			// Cancel the loader, provided it isn't
			// already finished
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state=Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time.
		if (intent==null) return;
		final String action=intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			status=PlaylistStatus.LOADING;
			storeStatus(STATUS, status);
			final String filename=intent.getStringExtra(INTENTPARAM_FILENAME);
			// A missing extra means one day (86400000 ms); zero turns off the age check in
			// loadPlaylist.
			long maxAge=intent.getLongExtra(INTENTPARAM_MAX_AGE_MILLISECS, 86400000L);
			if (filename==null || "".equals(filename)) {
				status=PlaylistStatus.ERROR_LOADING;
				storeStatus(STATUS, status);
				broadcastError(filename,null);
				return;
			}
			Playlist playlist=loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading, so even a playlist that was read successfully
			// is discarded and CANCELLED_LOADING reported.
			if (cancelled || (loader!=null && loader.isCancelled()) ||
					(expander!=null && expander.isCancelled())) {
				status=PlaylistStatus.CANCELLED_LOADING;
				storeStatus(STATUS, status);
				broadcastError(filename,null);
				return;
			}
			if (playlist!=null) {
				if (playlist!=null) {
					// If get to here, must have been loaded successfully
					Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist=playlist;
					broadcastIntent.putExtra(INTENTPARAM_FILENAME, filename);
					broadcastIntent.putExtra(INTENTPARAM_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING when the loader reported failure right after open.
				Intent broadcastIntent=new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENTPARAM_STATUS, status.name());
				broadcastIntent.putExtra(INTENTPARAM_FILENAME,filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		// A plain if rather than else if, but the action strings differ, so at most one branch
		// runs per intent.
		if (ACTION_EXPAND.equals(action)) {
			// Expand the current playlist using the string array resources named in the intent.
			status=PlaylistStatus.EXPANDING;
			storeStatus(STATUS,status);
			Playlist current=getCurrentPlaylist();
			if (current!=null) {
				String playlistid=current.id;
				// A missing resource-id extra yields 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an id it cannot find.
				int filesresid=intent.getIntExtra(
						INTENTPARAM_FILES_RES_ID, 0);
				int titlesresid=intent.getIntExtra(
						INTENTPARAM_TITLES_RES_ID, 0);
				int descriptionsresid=intent.getIntExtra(
						INTENTPARAM_DESCRIPTIONS_RES_ID, 0);
				int tracktypesresid=intent.getIntExtra(
						INTENTPARAM_TRACK_TYPES_RES_ID, 0);
				String filename=intent.getStringExtra(INTENTPARAM_FILENAME);
				// A null filename passes this test, in which case savePlaylist later stores
				// ERROR_SAVING and broadcasts an error.
				boolean save=intent.getBooleanExtra(INTENTPARAM_SAVE_AFTER_EXPANDING, false) 
						&& !"".equals(filename);
				Playlist playlist=null;
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expansion work.
				if (cancelled) {
					status=PlaylistStatus.CANCELLED_EXPANDING;
					storeStatus(STATUS, status);
					broadcastError(null,current.id);
					return;
				} else if (current!=null) {
					Resources res=getResources();
					if (res!=null) {
						// The builder keeps the current playlist's id and name, so the expanded
						// playlist replaces it under the same id.
						expander=new Playlist.PlaylistBuilder(current.id, current.name);
						if (expander!=null) {
							final String[] serverAudioFiles=res.getStringArray(filesresid);
							final String[] titles=res.getStringArray(titlesresid);
							final String[] descriptions=res.getStringArray(descriptionsresid);
							final String[] trackTypes=res.getStringArray(tracktypesresid);
							// Copies the current playlist's header fields and owner screen, so the
							// expanded playlist keeps them.
							expander.title=current.title;
							expander.creator=current.creator;
							expander.description=current.description;
							expander.version=current.version;
							expander.ownerClassName=current.ownerClassName;
							playlist=expander.expand(serverAudioFiles,titles,descriptions,trackTypes)
									.build();
						} else playlist=null;
					} else playlist=null;
				}
				// A cancel that arrives during expansion wins even if build produced a playlist.
				if (expander!=null && expander.isCancelled()) {
					status=PlaylistStatus.CANCELLED_EXPANDING;
					storeStatus(STATUS, status);
					broadcastError(null,playlistid);
					return;
				} else if (playlist!=null) {
					status=PlaylistStatus.EXPANDED;
					storeStatus(STATUS, status);
					
					// AudioService receives the expanded playlist before the broadcast goes out
					// and before any save.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist!=null) {
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist here means a later save intent writes the
						// expanded version.
						currentPlaylist=playlist;
						broadcastIntent.putExtra(INTENTPARAM_PLAYLIST_ID, playlist.id);
					
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving stores SAVING and then SAVED or ERROR_SAVING, overwriting EXPANDED in
					// the stored status.
					if (save) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					status=PlaylistStatus.ERROR_EXPANDING;
					storeStatus(STATUS, status);
					broadcastError(null,playlistid);
				}
			} else {
				// Reached when no playlist has been loaded or expanded yet in this process, so the
				// error carries no playlist id.
				status=PlaylistStatus.ERROR_EXPANDING;
				storeStatus(STATUS, status);
				broadcastError(null,null);
			}
		} else
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist stores SAVING again unless its inputs are invalid, in which case
			// ERROR_SAVING replaces this.
			status=PlaylistStatus.SAVING;
			storeStatus(STATUS, status);
			savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra(INTENTPARAM_FILENAME));
		}
		// ACTION_CANCEL is handled in onStartCommand.
	}

	// Cancel requests are handled here, as soon as they are delivered,
	// rather than waiting in the IntentService's queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// Runs on the main thread for every start request, before the intent is queued for the
		// worker.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// loader may not have been created yet
				if (loader != null) {
					loader.state=Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// stopSelf without a start id asks the service to stop even if intents are still
				// queued, which leads to onDestroy.
				stopSelf();
			}
		}
		// The cancel intent is queued as well, but onHandleIntent has no branch for it and does
		// nothing.
		return super.onStartCommand(intent,flags,startId);
	}
}
