/*
 * Drives a playlist screen with a player bar. Rows sit in a RecyclerView, playback runs in
 * AudioService, and downloads go through AudioCacheService. A list that is not expandable is built
 * from resource arrays right away. Otherwise the playlist manager service is asked by intent to
 * load, expand or save it, and it answers by local broadcast to PlaylistManagerReceiver.
 * AudioService is bound in onStart and unbound in onStop, and its broadcasts update the seek bar,
 * title and buttons only while it plays this activity's list. Row context menus offer track info,
 * sound settings, sharing and cache commands, and the shuffle and repeat modes persist in shared
 * preferences.
 */
package com.garnerix.djremixkawenimerry;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * {@link Audio626974} - Audio user interface
 */
public class Audio626974 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	/** First start flag */
	private static boolean firstStart = true;
	
	/** Class for checking support for parent activity */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	
	/** Dialog id of the track info dialog */
	static final int DIALOG_TRACK_INFO = 2;
	
	/** Dialog id of the progress dialog shown while getting track info */
	static final int DIALOG_PROGRESS = 3;
	
	/** Request code for the write settings screen */
	private static final int REQ_WRITE_SETTINGS_FOR_RINGTONE_MANAGER = 50;
	
	/** Station id, from AppInfo.getStationId */
	int stationId = -1;
	
	/** Pending permission type for export to external storage */
	private int pendingPermissionType = -1;
	
	/** Pending permission track for export to external storage */
	private int pendingPermissionTrack = -1;
	
	/** Player type */
	private PlaybackType playerMode = PlaybackType.STREAM;
	
	/** Toast message display object - keep around to reduce overhead */
	private Toast toast = null;
	
	/** Accent color */
	private int accentColor = -536870913;
	
	/** Indicator color */
	private int indicatorColor = -536870913;
	
	/** Local broadcast manager */
	private LocalBroadcastManager localBroadcastManager;
	
	/** Audio service receiver */
	private AudioServiceReceiver audioServiceReceiver;
	
	/** Set ringtone receiver */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/** Playlist manager receiver */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/** Audio service */
	private AudioService audioService;
	
	/** Is audio service bound */
	private boolean serviceBound = false;
	
	/** Is audio service binding */
	private boolean serviceBinding = false;
	
	/** AudioCacheService */
	private AudioCacheService audioCacheService;
	
	/** Is audio cache service bound */
	private boolean cacheBound;
	
	/** Allow set ringtone */
	private boolean allowRingtone = true;
	
	/** Allow set notification sound */
	private boolean allowNotificationSound = true;
	
	/** Allow set alarm sound */
	private boolean allowAlarmSound = true;
	
	/** Allow share menu */
	private boolean allowShareMenu = true;
	
	/** Allow share action */
	private boolean allowShareAction = true;
	
	/** CacheSyncTask - Asynchronous task for cache sync */
	private CacheSyncTask cacheSyncTask;
	
	/** Play button for player UI */
	private ImageButton playButton;
	
	/** Pause button for player UI */
	private ImageButton pauseButton;
	
	/** Current visibility state of the blinking time display. */
	private boolean blinkVisible = false;
	
	/** Handler for UI operations */
	private final Handler uiHandler = new Handler();
	
	/** Current playlist */
	private Playlist playlist;
	
	/** Blink runner - for blinking the current time display */
	private Blinker blinkRunner = new Blinker(new Runnable() {
		// Each run shows or hides the current time view from blinkVisible and then flips the flag,
		// so successive runs alternate between visible and invisible. Until setCurrentTimeText or
		// resetSeekBar has looked up currentTimeView, the view is null and a run does nothing.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/** Progress runner - for updating progress bar */
	private Runnable progressRunner = new Runnable() {
		// Copies the service position into the seek bar and time text, then reschedules itself one
		// second later only while the service reports playing. The loop therefore ends by itself
		// after a pause or stop, and updatePlayerUi starts it again when playback is shown.
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				// A position of -1 means the service has none. The time text then falls back to
				// "0:00" instead of formatting -1.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};
	
	//----------------------------------------------------------------------
	// Service connection classes
	
	/** Audio service connection */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		
		// Runs once the bindService call from onStart or playTrack completes. The service instance
		// comes out of the binder's serviceRef, so audioService can still be null here, and every
		// use below checks it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A service already paused on this list when the activity binds starts the time
			// display blinking, just as a Paused state broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkRunner != null) {
						blinkRunner.start();
					}
				}
			}
			
			// In case playlist was loaded before connected to service ...
			if (playlist != null && audioService != null) {
				// Reconciles the two lists. If the service holds a non-empty list that isSameList
				// matches, this activity adopts the service's instance so indices and play state
				// agree, and the adapter is pointed at it. If the service holds nothing or an
				// empty list, the local list is handed over. A different non-empty list in the
				// service is left alone.
				Playlist current = audioService.getPlaylist();
				if (current != null && current.getCount() != 0) {
					if (playlist.isSameList(current)) {
						playlist = current;
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(current);
					}
				} else {
					// Handing over the list also clears the resume position and turns off resume
					// playback, so the next play starts from the requested track rather than an
					// old offset.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
				}
				
				// Play a track requested when the activity was launched
				if (autoPlayTrack >= 0) {
					// A track index from the launching intent wins over a plain pending start at
					// track 0, and both flags are cleared so the auto play happens once.
					// refreshPlaylistAdapter runs the same step when the list arrives after the
					// service does.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are refreshed after binding because getShuffleMode and getRepeatMode
			// can fall back to the service's modes when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared, and audioService keeps its last reference. onStop uses
			// serviceBound together with serviceBinding to decide whether unbindService may be
			// called.
			serviceBound = false;
		}
	};
	
	/** Cache service connection */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The cache service uses audio_cache.dat as its working file and then merges in this
			// activity's own cache file, so entries recorded under either name are known to it.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio626974_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Dropping pendingLoader on disconnect keeps a listener from waiting on a service that
			// is gone.
			cacheBound = false;
			pendingLoader = null;
		}
	};
	
	//======================================================================
	// Playlist manager requests
	
	/**
	 * Load, cache and save playlist
	 *
	 * @param millisecPlaylistAge -- maximum playlist age in milliseconds
	 */
	private void loadPlaylist(long millisecPlaylistAge) {
		// Asks the playlist manager to load the saved list from Audio626974_playlist.json,
		// accepting it only up to the given age. The answer comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, and the second makes the receiver expand the list from
		// resources instead.
		Intent intent = new Intent("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.action.LOAD", null, this, Audio626974_PlaylistManager.class);
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILENAME", "Audio626974_playlist.json");
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecPlaylistAge);
		startService(intent);
	}
	
	//======================================================================
	// Shoutcast info metadata
	
	/** Scroll position of the track info dialog. */
	int trackInfoScrollY;
	/** Current track info associated with info dialog. */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	
	/** Task for getting track info. */
	MetadataLoadTask trackInfoTask;
	
	/** Audio item associated with track info task. */
	AudioItem pendingTrackItem;
	
	/**
	 * Clears the finished track-info request: its task and its pending item.
	 */
	void cancelTrackInfoHandler() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}
	
	/**
	 * Nothing to build here: showDialog(DIALOG_TRACK_INFO) fills the dialog's views from the
	 * trackInfo fields in onPrepareDialog.
	 */
	void constructTrackInfoDialog() {
	}
	
	/**
	 * Newly loaded track info opens scrolled to the top.
	 */
	void finishTrackInfoRequest() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Show track information dialog.
	 *
	 * @param item      -- the audio track item
	 * @param shoutcast -- shoutcast info
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		// Clearing the task and the pending item first marks the request as finished, so
		// onSaveInstanceState no longer saves a pending item to fetch again. The dialog work is
		// posted to uiHandler, which was created with the activity on its main thread, because
		// this is called from the metadata task's listener.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The spinner shown while fetching is removed before the info dialog replaces
					// it.
					removeDialog(DIALOG_PROGRESS);
					// ShoutcastInfo.empty() is compared by reference as the no-data marker. With it
					// or null, only the item title is used, and the Shoutcast row stays hidden
					// because its text is empty.
					if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineFeed = System.getProperty("line.separator");
						
						// The stream's current song is added under the item title after a blank
						// line. With title A and song B the title text becomes A, two line
						// separators, then B; with an empty song title it stays A.
						trackInfoTitle = shoutcast.getSongTitle().length() > 0 ? item.title + lineFeed + lineFeed + shoutcast.getSongTitle() : item.title;
						// Builds five lines from the stream status: online or offline from a
						// non-zero status, then current and unique listeners, peak, maximum and
						// bitrate, each line using the platform line separator.
						trackInfoShoutcast = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed +
							getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)) + lineFeed +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners)) + lineFeed +
							getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners)) + lineFeed +
							getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate));
					}
					// Stream info has no artist, album or year, so these are emptied and
					// onPrepareDialog hides their rows. The description is taken from the playlist
					// item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the views only when it is set. It is also saved so the dialog reopens
					// after recreation.
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);
					
					// A stream whose info could not be read is not queried again.
					if (isDifferentFromLastHtml(item.uri) && (shoutcast == null || shoutcast == ShoutcastInfo.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	
	/** Uri of the last stream whose info could not be read */
	volatile String lastBadHtml;
	
	/**
	 * Check if given HTML string differs from last bad HTML.
	 * This check is intended to prevent repeatedly trying to parse same HTML that caused an error the last time.
	 *
	 * @param html -- HTML string to check
	 * @return true -- html is not null and differs from last bad html.
	 * False -- if html is null or same string as last bad html string
	 */
	private boolean isDifferentFromLastHtml(String html) {
		// The uri of a stream is compared here. A null lastBadHtml makes any non-null uri count as
		// different, so a stream is fetched until it has failed once.
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Check if the cached file for the given location exists.
	 *
	 * @param location -- cached item location
	 * @return true if the cache service is available and the cached file exists
	 */
	private boolean isCachedFileAvailable(String location) {
		// The checks run in order, so getFilePath is only asked for a non-empty location and only
		// while the cache service is bound; the file must then exist on disk.
		return audioCacheService != null && location != null && location.length() > 0 && new File(audioCacheService.getFilePath(location)).exists();
	}
	
	//======================================================================
	// Context menu methods
	
	/**
	 * Create context menu.
	 *
	 * @param menu     -- menu displayed
	 * @param position -- position of selected menu item
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each command added here uses the row position as its item id and a ContextMenuGroup
		// value as its group. onContextItemSelected reads the position back from getItemId and
		// picks the command by group.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				String label = getString(R.string.audio_context_menu_track_info);
				// Track info is offered only when the playlist returns an item for the position;
				// otherwise the header falls back to a generic title.
				menu.add(ContextMenuGroup.TRACK_INFO_CONTEXT_MENU, position, 0, label);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Setting a ringtone is offered only on devices with telephony, and setRingtoneOrSound
			// checks the same condition again for the ringtone type.
			if (allowRingtone && hasTelephony()) {
				String label = getString(R.string.audio_context_menu_ringtone);
				menu.add(ContextMenuGroup.SET_RINGTONE_CONTEXT_MENU, position, 0, label);
			}
			
			if (allowNotificationSound) {
				String label = getString(R.string.audio_context_menu_notification_sound);
				menu.add(ContextMenuGroup.SET_NOTIFICATION_SOUND_CONTEXT_MENU, position, 0, label);
			}
			
			if (allowAlarmSound) {
				String label = getString(R.string.audio_context_menu_alarm_sound);
				menu.add(ContextMenuGroup.SET_ALARM_SOUND_CONTEXT_MENU, position, 0, label);
			}
			
			if (allowShareMenu) {
				String label = getString(R.string.audio_context_menu_share);
				menu.add(ContextMenuGroup.SHARE_CONTEXT_MENU, position, 0, label);
			}
		}
	}
	
	/** ContextMenuGroup - Used to define context menu groups */
	interface ContextMenuGroup {
		/** Set ringtone context menu commands */
		int SET_RINGTONE_CONTEXT_MENU = 1;
		/** Set notification sound context menu group */
		int SET_NOTIFICATION_SOUND_CONTEXT_MENU = 2;
		/** Set alarm sound context menu commands */
		int SET_ALARM_SOUND_CONTEXT_MENU = 3;
		/** Share context menu commands */
		int SHARE_CONTEXT_MENU = 4;
		/** Track info context menu */
		int TRACK_INFO_CONTEXT_MENU = 6;
	}
	
	/**
	 * Handle context menu item selection.
	 *
	 * @param item -- selected context menu item
	 * @return whether the item is handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so it goes to the superclass unhandled.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		// Track info is handled before the switch. Storing the track in pendingTrackItem and
		// showing DIALOG_PROGRESS makes onPrepareDialog start the metadata task for that track.
		if (groupId == ContextMenuGroup.TRACK_INFO_CONTEXT_MENU) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					pendingTrackItem = track;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		
		switch (groupId) {
			// The three sound commands share one flow. When settings can be written, the storage
			// permission step runs at once; otherwise the user is sent to the write settings
			// screen first, and onActivityResult resumes the flow using the stored pending type
			// and track.
			case ContextMenuGroup.SET_RINGTONE_CONTEXT_MENU:
				if (allowRingtone) {
					if (canWriteSettings()) {
						setSoundWithPermission(ContextMenuGroup.SET_RINGTONE_CONTEXT_MENU, itemId);
					} else {
						requestWriteSettingsPermission(ContextMenuGroup.SET_RINGTONE_CONTEXT_MENU, itemId);
					}
				}
				break;
			
			case ContextMenuGroup.SET_NOTIFICATION_SOUND_CONTEXT_MENU:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						setSoundWithPermission(ContextMenuGroup.SET_NOTIFICATION_SOUND_CONTEXT_MENU, itemId);
					} else {
						requestWriteSettingsPermission(ContextMenuGroup.SET_NOTIFICATION_SOUND_CONTEXT_MENU, itemId);
					}
				}
				break;
			
			case ContextMenuGroup.SET_ALARM_SOUND_CONTEXT_MENU:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						setSoundWithPermission(ContextMenuGroup.SET_ALARM_SOUND_CONTEXT_MENU, itemId);
					} else {
						requestWriteSettingsPermission(ContextMenuGroup.SET_ALARM_SOUND_CONTEXT_MENU, itemId);
					}
				}
				break;
			
			case ContextMenuGroup.SHARE_CONTEXT_MENU:
				// Shares plain text through ACTION_SEND. A missing playlist or item shows an error
				// toast, and no activity is started.
				if (allowShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String trackDescription = describeTrack(track);
							// An empty description falls back to a listening-to text naming the
							// station from AppInfo.
							String text = trackDescription.length() == 0
									? getString(R.string.listening_to, AppInfo.getStationName(this, stationId)) : trackDescription;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			
			// Downloads a track into the cache and plays it when the download ends. A PLAY intent
			// for the service, carrying the track index, playlist id, manager prefix, title and a
			// PendingIntent that reloads the playlist, is wrapped in a PendingIntent and handed to
			// the cache service. Live streams and tracks that are not downloadable are skipped.
			case 11: {
				// Download the track to the cache and play it when done
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.playbackType.isLiveStream()) {
						// PendingIntents that differ only in their extras count as the same, and
						// with flags 0 an existing one is returned with its old extras. Each
						// PendingIntent here therefore gets a request code from
						// RequestCodes.next() so that different tracks do not share one.
						int requestCode = RequestCodes.next();
						String title = track.title;
						Intent playIntent = new Intent("com.garnerix.djremixkawenimerry.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYLIST_MANAGER_PREFIX", Audio626974_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TITLE", title);
						}
						// The load intent goes into the play intent as a PendingIntent, so whoever
						// runs the play request can reload this activity's playlist file first.
						Intent loadIntent = Audio626974_PlaylistManager.createLoadIntent(this, "Audio626974_playlist.json");
						playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound, it is called directly. Otherwise the
							// same request is sent as a DOWNLOAD intent with autoplay on, which
							// starts the service if needed.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(track.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.garnerix.djremixkawenimerry.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			
			case 12: {
				// Download the track to the cache
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.playbackType.isLiveStream()) {
						// Same choice as above but without autoplay: a direct download call when
						// the cache service is bound, otherwise a DOWNLOAD intent with autoplay
						// set to false.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.garnerix.djremixkawenimerry.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(track.uri);
						}
					}
				}
				break;
			}
			
			case 13: {
				// Cancelling needs the bound cache service; without it the command does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			
			// Both play commands start the chosen row through playTrack.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			case 16:
				// Pause the track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Pause and stop act only when the service plays this list and the chosen row
					// is its current track. The resume state is cleared first, so a later play
					// does not jump back to an old offset.
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			
			case 17:
				// Stop the track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			
			case 18:
				// Rewind the track to its start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// On the current track of this list, rewinding seeks the player to 0 and also
					// zeroes the stored progress. For any other row only the stored progress in
					// the cache service is zeroed. The rows are redrawn when either happened, so
					// progress indicators update.
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			
			case 19: {
				// Delete the cached file of the track
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						// Deleting goes straight to the bound cache service, or otherwise through
						// a DELETE intent that starts it.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.garnerix.djremixkawenimerry.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(track.uri);
						}
					}
				}
				break;
			}
			
			default:
				// Unknown groups go to the superclass, which decides whether they are handled.
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	//======================================================================
	// Methods - Abstract implementation
	
	/** Subclass must override this. */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	/**
	 * @return activity title for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio626974_activity_title); }
	
	/**
	 * {@inheritDoc}
	 *
	 * @return "Audio" for activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	/**
	 * @return false, this activity does not handle a custom window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * @return true if toolbar is enabled.
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	/**
	 * @return false, this activity is not a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() { return false; }
	
	/**
	 * @return true if the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }
	
	//======================================================================
	// Methods - Overrides
	
	/** Show progress spinner next time creating actionbar menu */
	private boolean startProgressWhenReady;
	
	/** Boolean to indicate that refresh action should be shown */
	private boolean needRefreshAction;
	
	/** Indicates the playlist for this activity is expandable */
	private boolean playlistExpandable;
	
	/** Refresh menu item */
	private MenuItem refreshMenuItem;
	
	/** Track to play when service completes loading */
	private int autoPlayTrack = -1;
	
	/** Start playing when service completes loading */
	private boolean autoPlayPending;
	
	/** Set while the activity is retaining its configuration */
	private boolean retainingConfig;
	
	/**
	 * Describe track for share dialog.
	 *
	 * @param track -- audio item to describe
	 * @return describing string for track
	 */
	private String describeTrack(AudioItem track) {
		// Builds the title followed by whichever of album, artist and year are present, in that
		// order, in parentheses and comma separated, then the uri for remote tracks, all wrapped
		// in the listening-to string. With title T, album A, no artist and year Y the text becomes
		// "T (A, Y)". A track without a title is described by its uri alone.
		String trackDescription = "";
		
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				trackDescription = title;
				
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription += " (";
					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist) {
							trackDescription += ", " + artist;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasArtist) {
						trackDescription += artist;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				
				
				// Remote tracks get their uri appended after a space, so the shared text carries a
				// link to the stream or file.
				if (track.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += track.uri;
				}
			} else {
				String location = track.uri;
				if (location != null && location.length() > 0) {
					trackDescription = track.uri;
				}
			}
		}
		// Even an empty description is wrapped in the listening-to string.
		return getString(R.string.listening_to, trackDescription);
	}
	
	/**
	 * Set sound with permission.
	 * The pending permission type is only used if the permission flow gets complicated and it has to be sent to permission settings screen.
	 *
	 * @param pendingPermissionType  -- sound type to set
	 * @param pendingPermissionTrack -- track for the sound
	 */
	private void setSoundWithPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
		// The pending type and track are stored because the rationale dialog and the permission
		// result arrive later, and their callbacks read these fields rather than the parameters.
		this.pendingPermissionType = pendingPermissionType;
		this.pendingPermissionTrack = pendingPermissionTrack;
		
		// Without storage permission, either a rationale dialog is shown first or the permission
		// is requested at once. The sound type is also the request code, and
		// onRequestPermissionsResult maps codes 1 to 3 back to ringtone, notification and alarm.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg_, int which) {
						// The same listener serves both buttons, so the which value tells them
						// apart. Cancel and any other value clear the pending request, and only OK
						// goes on to the system prompt.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio626974.this.pendingPermissionType = -1;
								Audio626974.this.pendingPermissionTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingPermissionType is used as the request code so
								// the result can be matched to the sound type.
								ActivityCompat.requestPermissions(Audio626974.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio626974.this.pendingPermissionType);
								return;
							default:
								Audio626974.this.pendingPermissionType = -1;
								Audio626974.this.pendingPermissionTrack = -1;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg_) {
						Audio626974.this.pendingPermissionType = -1;
						Audio626974.this.pendingPermissionTrack = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
				
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
			
			return;
		} else {
			// With permission granted, the menu group is mapped to the matching RingtoneManager
			// type and the sound is set at once; the pending fields are then cleared.
			switch (pendingPermissionType) {
				case ContextMenuGroup.SET_RINGTONE_CONTEXT_MENU:
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case ContextMenuGroup.SET_NOTIFICATION_SOUND_CONTEXT_MENU:
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ContextMenuGroup.SET_ALARM_SOUND_CONTEXT_MENU:
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Show confirmation dialog.
	 *
	 * @param message        -- message confirm dialog
	 * @param okCancelAction -- action to do if OK or Cancel selected
	 * @param cancelAction   -- action to do if dialog cancelled
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelAction, DialogInterface.OnCancelListener cancelAction) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		dialog.setMessage(message);
		// Both buttons get okCancelAction, which must read the which argument to tell OK from
		// Cancel. A back press or an outside touch goes to cancelAction instead.
		dialog.setPositiveButton(android.R.string.ok, okCancelAction);
		dialog.setNegativeButton(android.R.string.cancel, okCancelAction);
		dialog.setOnCancelListener(cancelAction);
		dialog.create().show();
	}
	
	/**
	 * Show either the play or the pause button.
	 *
	 * @param doPause -- show the pause button if the current playlist is playing
	 */
	private void updatePlayPauseButtons(boolean doPause) {
		// The pause button is shown only when asked for and when the service plays this activity's
		// list. Asking for it while another list plays still shows the play button.
		boolean manuallyPaused = doPause && isPlayingCurrentPlaylist();
		
		// The buttons are looked up lazily and cached, so the method can run before or after the
		// controls stub is inflated without failing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(manuallyPaused ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(manuallyPaused ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Request WRITE_SETTINGS permission for ringtone manager.
	 *
	 * @param pendingPermissionType  -- ringtone type we want to set
	 * @param pendingPermissionTrack -- track we want to set to ringtone
	 */
	private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
		// Stores the pending sound request, then asks the user to grant write settings. OK opens
		// the system screen for this package with REQ_WRITE_SETTINGS_FOR_RINGTONE_MANAGER, so the
		// result comes back to onActivityResult, which checks canWriteSettings again.
		this.pendingPermissionType = pendingPermissionType;
		this.pendingPermissionTrack = pendingPermissionTrack;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg_, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio626974.this.pendingPermissionType = -1;
						Audio626974.this.pendingPermissionTrack = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri makes the system screen open on this app's own
						// write-settings entry.
						intent.setData(Uri.parse("package:com.garnerix.djremixkawenimerry"));
						startActivityForResult(intent, REQ_WRITE_SETTINGS_FOR_RINGTONE_MANAGER);
						return;
					default:
						Audio626974.this.pendingPermissionType = -1;
						Audio626974.this.pendingPermissionTrack = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg_) {
				Audio626974.this.pendingPermissionType = -1;
				Audio626974.this.pendingPermissionTrack = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
	}
	
	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current track when the service plays the same list.
	 *
	 * @param newPlaylist -- loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens. When the service holds no list, the new
		// one is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.validate();
				// When the service already holds the local list instance, nothing is matched and
				// only the player state is copied. A different list that isSameList does not match
				// is left in the service untouched, so another activity's playback is not
				// replaced.
				if (!current.isIdentical(playlist)) {
					if (!current.isSameList(newPlaylist)) {
						return;
					}
					// Keeps the service's current index when it still points at the item being
					// played. Otherwise the playing item is searched for in the new list, first as
					// an item and then by uri, and -1 results if it is not found or nothing is
					// playing.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid for the new list, such as -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the old
				// list in the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * Show message toast.
	 *
	 * @param message -- error messsage to show
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is kept and its text replaced, so a quick run of messages updates one
			// toast rather than creating a new one each time.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Set total time text view.
	 *
	 * @param totalTime -- time string to set
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Apply the accent and indicator colors to the player controls.
	 *
	 * @param accentColor -- new theme accent color, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors(int accentColor) {
		// An accent of -1 means the color is taken from the toolbar theme. If the theme attribute
		// cannot be resolved, the previous accent color stays in place.
		if (accentColor == -1) {
			int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeIndex != 0) {
				accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeIndex));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		// The indicator color starts as the accent and is then derived from the themed context
		// when the toolbar theme is available.
		this.indicatorColor = this.accentColor;
		int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeIndex != 0) {
			this.indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, themeIndex), this.accentColor);
		}
		
		{
			// Play, pause, previous, next, the title and both time views take the accent color,
			// while the shuffle and repeat indicators take the indicator color.
			ImageView v = (ImageView) findViewById(R.id.play);
			if (v != null) v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
			v = (ImageView) findViewById(R.id.pause);
			if (v != null) v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
			
			TextView t = (TextView) findViewById(R.id.track_title);
			if (t != null) t.setTextColor(this.accentColor);
			t = (TextView) findViewById(R.id.time_current);
			if (t != null) t.setTextColor(this.accentColor);
			
			v = (ImageView) findViewById(R.id.prev);
			if (v != null) v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
			v = (ImageView) findViewById(R.id.next);
			if (v != null) v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
			v = (ImageView) findViewById(R.id.indicator_shuffle);
			if (v != null) v.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
			v = (ImageView) findViewById(R.id.indicator_repeat);
			if (v != null) v.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
			
			t = (TextView) findViewById(R.id.time_total);
			if (t != null) t.setTextColor(this.accentColor);
		}
	}
	
	/**
	 * Update the shuffle indicator.
	 *
	 * @param shuffleMode -- current shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// Sequential mode shows the shuffle icon in the plain indicator color, while shuffle
			// mode keeps the icon as it is and tints it with the accent. Any other mode is drawn
			// like sequential and returns early.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Update the repeat indicator.
	 *
	 * @param repeatMode -- current repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;
				// Repeating one track swaps in the repeat-one icon; repeat off and repeat all use
				// the normal repeat icon.
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This primary-color filter is replaced by the accent filter at the end of the
					// method, so repeat all is drawn in the accent color.
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Set shuffle mode of the playlists, save it and update the indicator.
	 *
	 * @param shuffleMode -- new shuffle mode
	 * @param message     -- message to show, or null
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			// Switching to shuffle reorders the local list at once, while switching back only
			// changes the mode field and leaves the current order in place.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when there is no local list or its order differs
			// from the local one, so a list already reordered above is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is saved by name under PLAYLIST_MODE, which loadSavedShuffleMode reads
				// back with Enum.valueOf. Renaming an enum constant would make a saved value fail
				// to parse.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Set repeat mode of the playlist and service, save it and update the indicator.
	 *
	 * @param repeatMode -- new repeat mode
	 * @param message    -- message to show, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service gets the mode as well as the local list, because the service decides
			// what plays after a track ends.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Set a track as ringtone, notification sound or alarm sound:
	 * <ul>
	 *   <li>RingtoneManager.TYPE_RINGTONE - ringtone</li>
	 *   <li>RingtoneManager.TYPE_NOTIFICATION - notification</li>
	 *   <li>RingtoneManager.TYPE_ALARM - alarm</li>
	 * </ul>
	 *
	 * @param track -- selected track
	 * @param type  -- type of ringtone to set
	 */
	private void setRingtoneOrSound(int track, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				
				if (item != null) {
					// Live streams cannot be set as a sound, so a toast naming the sound type is
					// shown.
					if (item.playbackType.isLiveStream()) {
						String err = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
						Toast.makeText(this, err, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService does the work in the background and answers with the
						// RINGTONE_SET or ERROR broadcasts registered in onStart. The playlist's
						// audio folder goes with the item so the service can find asset files.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garnerix.djremixkawenimerry.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garnerix.djremixkawenimerry.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.garnerix.djremixkawenimerry.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Set current time text view.
	 *
	 * @param currentTimeText -- time string to set
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}
	
	/**
	 * Play track selected by user.
	 *
	 * @param position -- track in playlist
	 */
	private void playTrack(int position) {
		AudioItem item = null;
		if (playlist != null) {
			// The local list's cursor moves to the chosen track before the list is handed to the
			// service, so the service starts from the same index.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The item comes from the adapter. Without an adapter, an item or a service, the call
			// only moves the local cursor.
			item = adapter.getItem(position);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garnerix.djremixkawenimerry.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// While not yet bound, the same intent also binds, and onServiceConnected then updates
			// the UI. When already bound, the UI is updated here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}
	
	/** @return analytics event name */
	private static String getEventName() {
		// Lowercases the activity type, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Get human readable label for sound type for screen messages.
	 *
	 * @param type -- RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 * @return human readable label for sound type
	 */
	private String getSoundTypeLabel(int type) {
		int msgId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				msgId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				msgId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				msgId = R.string.ringtone;
				break;
			default:
				// Only the three RingtoneManager types used by the sound commands are valid; any
				// other value throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(msgId);
	}
	
	/**
	 * Set track title text view.
	 *
	 * @param statusMessage -- string to set
	 */
	private void setTrackTitle(String statusMessage) {
		// statusText keeps the title for onSaveInstanceState and for the checks against the
		// no_track string in updatePlayerUi and the service receiver.
		statusText = statusMessage;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusMessage);
		}
	}
	
	/** Indicates toolbar color */
	private int toolbarColor;
	
	/** Status text */
	private String statusText;
	
	/** Is track info dialog open? */
	boolean showingTrackInfo;
	
	/** Title view for player UI */
	private TextView titleView;
	
	/** Seek bar for player UI */
	private SeekBar seekBar;
	
	/** Current time view for player UI */
	private TextView currentTimeView;
	
	/** Total time view for player UI */
	private TextView totalTimeView;
	
	/** Track info view */
	private View trackInfoView;
	
	/** Start expanding the playlist in the playlist manager service */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626974_PlaylistManager.class);
		// An empty playlist built with this list's id, modes and owner is published through
		// setCurrentPlaylist before the service starts, so the manager expands into that shell
		// from the resource arrays passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio626974/playlist_2";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio626974_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626974_track_files);
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626974_track_titles);
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626974_track_descriptions);
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626974_track_types);
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILENAME", "Audio626974_playlist.json");
		// The manager saves the list after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}
	
	/** Refreshes playlist adapter and starts a pending auto play */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is created on first use, with this activity as the click, context menu
			// and owner argument, and later lists are swapped into the same adapter.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626974));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Scrolls back to the first row saved by saveListState, so a reload does not jump to
			// the top.
			restoreListPosition();
			
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSameList(audioService.getPlaylist());
					// Auto play starts only when the service is stopped, or paused on another
					// list, since && binds before ||. A service playing anything, or paused on
					// this list, is left alone, and the auto play flags are cleared either way.
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean sameList = playlist.isSameList(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}
	
	/**
	 * @return playlist manager private shared preference
	 */
	private SharedPreferences getPrefs() { return getSharedPreferences("com.garnerix.djremixkawenimerry.AudioActivity", MODE_PRIVATE); }
	
	/**
	 * @return repeat mode loaded from shared preferences
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		// loadSavedRepeatMode returns null only when no preferences object is available. In that
		// case the local list's mode is used, then the service's, then OFF.
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * @return shuffle mode loaded from shared preferences
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * @return repeat mode loaded from preferences
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		// A missing key yields OFF. A stored name that is not a constant of RepeatMode makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}
	
	/**
	 * @return shuffle mode loaded from preferences
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}
	
	/** Restore playlist position */
	private void restoreListPosition() {
		int index = 0;
		// getPreferences is private to this activity and separate from the file returned by
		// getPrefs, so the scroll position does not mix with the saved modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/** Save playlist position and player state. */
	private void saveListState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list; 0 is stored instead.
			if (first == -1) {
				first = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", first);
					
					if (playlist != null) {
						// The player state and current track are saved with the scroll position,
						// but this activity does not read those two values back.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	/** Pending cache request, cleared when the cache service disconnects. */
	private CacheListener pendingLoader;
	
	/** Recycler view */
	protected RecyclerView recyclerView;
	
	/** Layout manager for the recycler view */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * @return true if the audio service plays the playlist of this activity
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}
	
	/** Can the app write settings? */
	private boolean canWriteSettings() {
		// Before Android 6.0 write settings is granted at install time, so no check is needed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	/** Does this device support telephony? */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// disables ringtone setting.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** Is the external storage mounted? */
	private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Show refresh progress now, or on next create options menu
	 */
	private void showRefreshProgress() {
		startProgressWhenReady = true;
		// When the options menu has not been built yet, the flag stays set and onCreateOptionsMenu
		// calls this again once refreshMenuItem exists.
		if (refreshMenuItem != null) {
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	/** Hide refresh progress */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/** Reset the seek bar and the current time display */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/** Update player user interface */
	private void updatePlayerUi() {
		// The seek bar is looked up on each call because onStop clears it. All playing controls
		// are shown only while the service plays this activity's list; otherwise every control is
		// reset.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				
				// Duration and position are asked for only once the player is prepared; before
				// that the bar stays at 0.
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					
					// The now-playing text replaces the title only when no title view or text is
					// set yet or it shows no_track. A title already set by a broadcast is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getCurrentPosition();
					String text;
					// As in progressRunner, a position of -1 is shown as 0 and "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					// The duration is read again for the total time label, with -1 shown as
					// "0:00".
					max = audioService.getDuration();
					text = (max != -1) ? TimeFormat.format(max) : "0:00";
					setTotalTimeText(text);
					
					// Starts the once-a-second progress loop. It stops by itself when the service
					// is no longer playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				SeekBar.OnSeekBarChangeListener seekBarTouchListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar_, int progress, boolean fromUser) {
						// Only changes made by the user seek the player, and only while this list
						// is playing. Updates made by the code, from progressRunner or broadcasts,
						// pass fromUser false and change nothing here.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							
							String text = TimeFormat.format(progress);
							setCurrentTimeText(text);
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar_) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar_) {
					}
				};
				
				// A new listener replaces the previous one on each call, so repeated updates do
				// not stack listeners.
				seekBar.setOnSeekBarChangeListener(seekBarTouchListener);
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not playing this list: the bar is disabled, the times read "0:00", the title
				// shows no_track, blinking stops and the rows are redrawn so no row shows a play
				// indicator.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				
				// Update list item playing indicator
				RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
				if (currentAdapter != null) {
					currentAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/** Save playlist */
	private void savePlaylist() {
		Intent intent = new Intent("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.action.SAVE", null, this, Audio626974_PlaylistManager.class);
		intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILENAME", "Audio626974_playlist.json");
		
		// The list is handed to the manager through setCurrentPlaylist before the SAVE intent,
		// since the intent carries only the file name.
		Audio626974_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/** Stop the blinking of the current time display and leave it visible. */
	private void resetTimeBlink() {
		if (blinkRunner != null && currentTimeView != null) {
			// Blinking stops only once the time view has been found, and the view is left visible
			// because the blinker may have stopped while it was hidden.
			blinkRunner.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}
	
	//======================================================================
	// Set ringtone receiver
	
	/**
	 * SetRingtoneReceiver - Broadcast receiver to respond to set ringtone broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Set ringtone event handler.
		 *
		 * @param context -- application context
		 * @param intent  -- intent broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.garnerix.djremixkawenimerry.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garnerix.djremixkawenimerry.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	//======================================================================
	// Playlist manager receiver
	
	/** PlaylistManagerReceiver - Broadcast receiver for the playlist manager service */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * Playlist manager broadcast handler.
		 *
		 * @param context -- context for broadcast
		 * @param intent  -- intent broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the list shown until now. It is true when the service is idle with no
				// list or plays that list.
				boolean sameListPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				
				// The modes are read before the loaded list is stored, and are then written onto
				// it, so the user's saved shuffle and repeat choices win over whatever the file
				// held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio626974_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Passes the loaded list to the service only when the service holds this list
					// or none, keeping the current track where it can be matched.
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The loaded list is saved back at once, so the file written to disk carries
					// the modes applied above.
					savePlaylist();
					
					// When the service was idle or playing the previous version of this list, the
					// loaded instance replaces it outright.
					if (sameListPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					updatePlayerUi();
					
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkRunner != null) {
								blinkRunner.start();
							}
						}
					}
				}
			} else if ("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the list is expanded from the resource arrays
				// instead.
				startPlaylistExpand();
			} else if ("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that nothing is saved here because the manager saves
				// after expanding, and the refresh spinner is hidden even when no list came back.
				boolean sameListPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio626974_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (sameListPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name, so it must match a PlaylistStatus constant.
				// Only a failed expansion needs handling, and it stops the spinner.
				String status = intent.getStringExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						
						default:
							break;
					}
				}
			}
		}
	}
	
	//======================================================================
	// Audio service broadcasts
	
	/** AudioServiceReceiver - This class receives broadcasts from the AudioService class. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * AudioServiceReceiver handler for broadcasts.
		 *
		 * @param context -- context for broadcast
		 * @param intent  -- intent broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts from playback of another activity's list are dropped, so they cannot
			// change this screen's controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.garnerix.djremixkawenimerry.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.STATE");
				intent.getIntExtra("com.garnerix.djremixkawenimerry.extra.PLAYER_TYPE", 0);
				
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// While preparing, the title is set from the service, the pause button shows,
					// blinking stops and position and time go back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						
						resetTimeBlink();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						break;
					
					case Stopped:
						// Set these to their initial states
						resetSeekBar();
						
						updatePlayPauseButtons(false);
						resetTimeBlink();
						
						// A stopped player blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					
					case Playing:
						// updatePlayerUi reads duration and position again and restarts the
						// progress loop, and blinking stops because the player is running.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						
						resetTimeBlink();
						
						break;
					
					case Paused:
						updatePlayPauseButtons(false);
						
						// While paused, the time display blinks until a state change or
						// resetTimeBlink stops it.
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						
						break;
					
					default:
						break;
				}
				// After any state change the rows are redrawn so the playing indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garnerix.djremixkawenimerry.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Seeks made by the service move the bar and the time text; a missing extra
					// counts as 0.
					int newSeekPosition = intent.getIntExtra("com.garnerix.djremixkawenimerry.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(newSeekPosition);
					String time = TimeFormat.format(newSeekPosition);
					setCurrentTimeText(time);
				}
			} else if ("com.garnerix.djremixkawenimerry.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A text arriving while the player is stopped and a
				// real title is shown is replaced with an empty string, matching the title
				// blanking on Stopped.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				
				setTrackTitle(nowPlaying);
			} else if (!"com.garnerix.djremixkawenimerry.broadcast.TRACK_CHANGED".equals(action)
					&& "com.garnerix.djremixkawenimerry.broadcast.ERROR".equals(action)) {
				// Error messages from the service replace the track title; a broadcast without a
				// message changes nothing.
				String message = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}
	
	//======================================================================
	// Cache service broadcasts
	
	/** AudioCacheServiceReceiver - This class receives broadcasts from the AudioCacheService class. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		/**
		 * AudioCacheServiceReceiver handler for broadcasts.
		 *
		 * @param context -- context for broadcast
		 * @param intent  -- intent broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Load content view.
	 *
	 * @param savedInstanceState -- bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart, which registers the three receivers
		// with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio626974_activity_title);
		
		{
			ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
			if (stubControls != null) {
				stubControls.setLayoutResource(R.layout.music_controls);
				// With NO_ID the inflated controls keep the id from their own layout, which
				// onToolbarSwatchReady and applyThemeColors look up later.
				stubControls.setInflatedId(View.NO_ID);
				View playerView = stubControls.inflate();
				// If inflation yields no view, the stub is hidden so it takes no space.
				if (playerView == null) {
					stubControls.setVisibility(View.GONE);
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// All player buttons share this activity as click listener, and onClick tells them apart
		// by view id.
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		{
			ImageButton button = (ImageButton) findViewById(R.id.prev);
			if (button != null) button.setOnClickListener(this);
			button = (ImageButton) findViewById(R.id.next);
			if (button != null) button.setOnClickListener(this);
			
			button = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (button != null) button.setOnClickListener(this);
			button = (ImageButton) findViewById(R.id.indicator_repeat);
			if (button != null) button.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list needs its layout manager before an adapter is set in refreshPlaylistAdapter,
		// and saveListState and restoreListPosition both rely on layoutManager.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1) {
			// The station id is fetched once, and the share texts use it to name the station.
			stationId = AppInfo.getStationId(this);
		}
		
		// Set when track info was shown or being fetched before a restart
		boolean gettingTrackInfo;
		
		// Restore state when activity restarts
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info fetch was running, which counts the same as
			// an open dialog for choosing the playlist age below.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown right away, before the service is bound and can supply one.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra gives -1, meaning no track to start. The pending flag
			// is reset just below, so only an explicit index triggers auto play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// Unless the manager is already loading or expanding it, an expandable list goes through
		// the playlist manager, while a fixed one is built from resources here and shown at once.
		if (!Audio626974_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626974_track_types, R.array.Audio626974_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed while track info is open or being fetched. Otherwise
				// the age is 86,400,000 ms, one day, from 24 × 60 × 60 × 1000.
				boolean maxAgeZero = showingTrackInfo || gettingTrackInfo;
				long ageMillisec = maxAgeZero ? 0L : 86400000L;
				loadPlaylist(ageMillisec);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio626974/playlist_2";
				// loadResources fills the builder from the four resource arrays. Modes come from
				// preferences and the list is shown at once without the manager.
				Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
						R.array.Audio626974_track_files,
						R.array.Audio626974_track_titles,
						R.array.Audio626974_track_descriptions,
						R.array.Audio626974_track_types);
				resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				
				playlist = resourceBuilder.build();
				
				refreshPlaylistAdapter();
			}
		} else {
			// The running load or expansion answers by broadcast. The flags are recomputed only on
			// a fresh start; after recreation they come from the saved state above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio626974_track_types, R.array.Audio626974_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion still running from before gets its spinner back.
			if (Audio626974_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read once at creation; -1 remains if no display is returned.
		if (display != null) displayRotation = display.getRotation();
		
		// -1 makes the colors come from the toolbar theme. onToolbarSwatchReady may later call
		// this again with a swatch accent.
		applyThemeColors(-1);
	}
	
	/**
	 * Create the track info and progress dialogs.
	 *
	 * @param id -- dialog id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// These are managed dialogs. Each is created once per id and reused until removeDialog,
		// and onPrepareDialog runs before every showing, which is where their content and loading
		// happen.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								// OK and cancel both clear showingTrackInfo, so a later state save
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog_) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			
			case DIALOG_PROGRESS: {
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				// Cancelling the spinner cancels a running metadata task and drops the dialog, so
				// it is created fresh next time.
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	/**
	 * Create options menu for this activity.
	 *
	 * @param menu -- options menu to create
	 * @return true to display options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is forced onto the action bar with a share icon when sharing is allowed,
		// and removed otherwise.
		if (allowShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		{
			// The refresh item exists only for expandable lists. A spinner requested before the
			// menu existed starts now that refreshMenuItem is known.
			if (needRefreshAction) {
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (startProgressWhenReady) {
					showRefreshProgress();
				}
			} else {
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * Delayed ad load action.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * onDestroy action.
	 * Clear track info task.
	 */
	@Override
	public void onDestroy() {
		// Cancelling the task and dropping the service reference keep late callbacks from working
		// on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Handle options menu item selection.
	 *
	 * @param item -- selected options menu item
	 * @return whether the item is handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;
		// Shuffle cases run their change but leave handled false, so the superclass also sees
		// those ids.
		switch (id) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			
			case R.id.refresh:
				handled = true;
				// The scroll position is saved before expanding, so refreshPlaylistAdapter can
				// restore it when the new list arrives.
				saveListState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			
			case R.id.share: {
				handled = true;
				
				String trackDescription = "";
				// A prepared service supplies the now-playing text, plus the uri for remote
				// tracks. Otherwise the local list's current track is described, and when
				// everything is empty the station name is used.
				if (audioService != null && audioService.isPrepared()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, name);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (track.isRemote()) {
							if (trackDescription.length() > 0) {
								trackDescription += " ";
							}
							trackDescription += track.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service is not prepared and the local list has a current
					// track.
					AudioItem currentItem = playlist.getCurrentItem();
					trackDescription = describeTrack(currentItem);
				}
				
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
				
				startActivity(intent);
				break;
			}
			
			case R.id.shuffle_mode_off:
				// Both shuffle choices go through setShuffleMode, which also saves the mode and
				// updates the indicator.
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			
			default:
				handled = false;
				break;
		}
		
		if (handled) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * On activity pause save the list state.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so it survives recreation and later
		// reloads.
		saveListState();
		
		retainingConfig = false;
	}
	
	/**
	 * Prepare track info dialog or start getting track info.
	 *
	 * @param id     -- dialog id
	 * @param dialog -- dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			
			// Views are filled only while showingTrackInfo is set, so content is never drawn from
			// stale fields after the dialog was closed.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText;
					{
						titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							// An empty or missing title shows a placeholder. Every other row, with
							// its heading and divider line, is hidden when its text is empty and
							// shown with the text otherwise.
							String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
							titleText.setText(title);
						}
					}
					
					View artistHeading, artistLine;
					TextView artistText;
					{
						artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						artistLine = trackInfoView.findViewById(R.id.artist_line);
						artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
					}
					
					View albumHeading, albumLine;
					TextView albumText;
					{
						albumHeading = trackInfoView.findViewById(R.id.album_heading);
						albumLine = trackInfoView.findViewById(R.id.album_line);
						albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
					}
					
					View yearHeading, yearLine;
					TextView yearText;
					{
						yearHeading = trackInfoView.findViewById(R.id.year_heading);
						yearLine = trackInfoView.findViewById(R.id.year_line);
						yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear == null || trackInfoYear.length() == 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
					}
					
					View shoutcastHeading, shoutcastLine;
					TextView shoutcastText;
					{
						shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
					}
					
					View descriptionHeading, descriptionLine;
					TextView descriptionText;
					{
						descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						descriptionLine = trackInfoView.findViewById(R.id.description_line);
						descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after layout, when the
									// scroll view can reach the saved offset. It is restored only
									// when a description row is shown.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Showing the spinner starts the fetch for pendingTrackItem, choosing a stream, asset
			// or file task by item type. trackInfoTask keeps the task so cancelling the dialog or
			// destroying the activity can stop it.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.playbackType.isLiveStream()) {
					// A stream whose uri failed last time is not queried again; empty info is
					// shown at once instead.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackItem = item;
						
						MetadataLoadListener listener = new MetadataLoadListener() {
							@Override
							public void onTrackLoadProgress(AudioItem track) { }
							
							// Failure and success both open the dialog; on failure the last info
							// received is passed, and showTrackInfo handles null or empty info.
							@Override
							public void onTrackLoadFail(AudioItem track, ShoutcastInfo lastInfo) {
								showTrackInfo(item, lastInfo);
							}
							
							@Override
							public void onTrackLoadComplete(AudioItem track, AudioFileMetadata metadata) { }
							
							@Override
							public void onTrackLoadComplete(AudioItem track, ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}
						};
						
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						// ShoutcastInfo.empty() is the no-data marker, which showTrackInfo detects
						// by reference.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					MetadataLoadListener listener = new MetadataLoadListener() {
						@Override
						public void onTrackLoadProgress(AudioItem track) { }
						
						@Override
						public void onTrackLoadFail(AudioItem track, ShoutcastInfo shoutcast) {
							// Any failure clears the request and, on the main thread, removes the
							// spinner and shows a toast.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										String message = getString(R.string.metadata_unable_to_load_metadata);
										Toast.makeText(Audio626974.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
						
						@Override
						public void onTrackLoadComplete(AudioItem track, ShoutcastInfo shoutcastInfo) { }
						
						@Override
						public void onTrackLoadComplete(AudioItem track, AudioFileMetadata metadata) {
							trackInfoTask = null;
							pendingTrackItem = null;
							// A finished task with no metadata is treated as a failure.
							if (metadata == null) {
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											String message = getString(R.string.metadata_unable_to_load_metadata);
											Toast.makeText(Audio626974.this, message, Toast.LENGTH_LONG).show();
										}
									});
								}
								return;
							}
							
							// The fields are filled before posting, so onPrepareDialog already
							// sees them when DIALOG_TRACK_INFO is shown.
							trackInfoTitle = metadata.title;
							trackInfoAlbum = metadata.album;
							trackInfoArtist = metadata.artist;
							trackInfoYear = metadata.year;
							trackInfoDescription = "";
							trackInfoShoutcast = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets are opened as descriptors, with the playlist's audio folder prefixed
					// when set. Folder audio with uri a.mp3 gives audio/a.mp3.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String streamUrl = item.uri;
							// A restored dialog can run before an expandable list is back; the uri is
							// then used alone.
							String folder = playlist != null ? playlist.audioFolder : null;
							if (folder != null && !"".equals(folder)) {
								streamUrl = folder + "/" + streamUrl;
							}
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor, and the catch below reports that with a toast.
							AssetFileDescriptor afd = getAssets().openFd(streamUrl);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioex) {
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										String message = getString(R.string.metadata_unable_to_load_file);
										Toast.makeText(Audio626974.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Other tracks are read from their uri by FileMetadataTask.
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so a short toast explains that.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							String message = Audio626974.this.getString(R.string.metadata_item_not_set);
							Toast.makeText(Audio626974.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Prepare options menu as it is shown.
	 *
	 * @param menu -- options menu to prepare
	 * @return true to show options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubmenu = item.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The submenus mark the current shuffle and repeat modes, read through the same
				// preference-first lookup the indicators use.
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleSubmenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubmenu = item.getSubMenu();
			if (repeatSubmenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = repeatSubmenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/** This is the callback method from the request permissions call. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes are the ContextMenuGroup values used by setSoundWithPermission, so
		// codes 1 to 3 map to ringtone, notification and alarm. A denied or cancelled request
		// leaves the sound unset.
		switch (requestCode) {
			case ContextMenuGroup.SET_RINGTONE_CONTEXT_MENU: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ContextMenuGroup.SET_NOTIFICATION_SOUND_CONTEXT_MENU: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ContextMenuGroup.SET_ALARM_SOUND_CONTEXT_MENU: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after any result, granted or not.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Continue setting a sound after returning from the write settings screen.
	 *
	 * @param requestCode -- request code
	 * @param resultCode  -- result code
	 * @param data        -- result data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_WRITE_SETTINGS_FOR_RINGTONE_MANAGER) {
			// The settings screen returns no useful result code, so permission is checked again
			// directly.
			if (canWriteSettings()) {
				// With write settings granted, the flow goes on to the storage permission step
				// using the stored type and track.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Back button pressed. */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handle player control clicks.
	 *
	 * @param view -- clicked view
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the local list to the service and starts its current index, or 0
				// without a list. It does not bind; binding happens in onStart or playTrack.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.garnerix.djremixkawenimerry.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While this list plays, previous and next go to the service. Otherwise only the local
			// cursor moves and the rows are redrawn, and a missing list shows a toast.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between sequential and shuffle and shows a toast for the
			// new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles off, then one track, then all tracks, then off again.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Save activity state.
	 *
	 * @param outState -- bundle for saving state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A pending item is saved so onCreate knows a fetch was running and can ask for it again.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the last stored value is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Start activity and bind to audio playback service.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The playback type preference is read on every start, so a change made elsewhere applies
		// when the screen returns.
		playerMode = PodcastPreferences.getPlaybackType(this);
		
		// serviceBinding blocks a second bind while one is still pending. onServiceConnected sets
		// serviceBound, and onStop clears both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.garnerix.djremixkawenimerry.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start and set to null in onStop, so registrations
		// are balanced.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnerix.djremixkawenimerry.broadcast.STATE_CHANGED");
			filter.addAction("com.garnerix.djremixkawenimerry.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garnerix.djremixkawenimerry.broadcast.POSITION_CHANGED");
			filter.addAction("com.garnerix.djremixkawenimerry.broadcast.TRACK_CHANGED");
			filter.addAction("com.garnerix.djremixkawenimerry.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnerix.djremixkawenimerry.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garnerix.djremixkawenimerry.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garnerix.djremixkawenimerry.Audio626974.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// The UI is brought up to date with whatever is already known. onServiceConnected updates
		// it again once the bind completes.
		updatePlayerUi();
	}
	
	/**
	 * Stop activity and unbind from audio playback service.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is saved when leaving, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio626974_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A running cache sync is cancelled, and it checks isCancelled between rows.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still pending is unbound too. Neither flag set means the connection is not
		// registered, and unbindService would throw IllegalArgumentException.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Receivers are unregistered and cleared so onStart can register fresh ones.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so later lookups find the views again after the activity
		// comes back.
		titleView = null;
		seekBar = null;
		
		// The refresh spinner is collapsed, and a request still waiting for the menu is cleared
		// too.
		hideRefreshProgress();
	}
	
	/** Display rotation captured in onCreate. */
	private int displayRotation = -1;
	
	/**
	 * Add theme colors to page.
	 *
	 * @param widget -- swatch color for widget
	 * @param accent -- swatch color for accent
	 */
	@Override
	protected void onToolbarSwatchReady(int widget, int accent) {
		// A widget color of -1 means none; the controls bar then keeps its background and only the
		// accent is applied.
		if (widget != -1) {
			toolbarColor = widget;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(accent);
	}
	
	/**
	 * User left activity; nothing to do here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Set content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	//======================================================================
	// Lifecycle methods
	
	/**
	 * Resume activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/** Mark that the configuration is being retained. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag marks a configuration change in progress, and onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Reload or expand the playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists reload on restart. An EXPANDED status expands again, SAVED loads
		// the file with the one-day age, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			
			PlaylistStatus playlistStatus = Audio626974_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Restore activity state.
	 *
	 * @param savedInstanceState -- saved state
	 * @see android.app.Activity#onSaveInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	//======================================================================
	// Audio item click listener
	
	/**
	 * Audio item click handler.
	 *
	 * @param position -- position of item clicked
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions such as -1 do not name a row, so they are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	//======================================================================
	// Cache sync task
	
	/** CacheSyncTask - Synchronizes the cache item states with the playlist and the player */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads and changes the activity's playlist, services and views through this
		 * field, which must be set before execute.
		 */
		Audio626974 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Brings the cache entries of every track in line with the files on disk and with the
			// player, checking isCancelled before each track. Returns whether anything changed so
			// onPostExecute can redraw.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Caching decides whether saved files still count; auto download decides whether
				// queued tracks start downloading.
				boolean storageAvailable = CachePolicy.isCachingEnabled();
				boolean networkAvailable = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is compared instead, and
					// sameList being false also skips the state update for the current track.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getCount();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameItem(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved entry whose file is missing, or with caching off, is
								// marked unsaved.
								if (cacheItem.saved) {
									if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setItemSaved(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading when auto download is on, except
								// live streams and tracks that are not downloadable.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.playbackType.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
									// A row still marked playing or streaming that is no longer
									// the service's current track is marked stopped.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets the service's state: streaming or playing
							// while it plays, paused while paused. In any other state its entry is
							// left as it is.
							if (sameList && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the saved and downloaded flags are reconciled, the
					// same way as above.
					int count = activity.playlist.getCount();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved entry with its file present needs nothing. Otherwise it
								// is marked unsaved, and the change is counted below.
								if (cacheItem.saved) {
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										continue;
									}
									activity.audioCacheService.setItemSaved(uri, false);
								} else {
									// Entries neither saved nor downloaded are skipped and do not
									// count as a change.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setItemSaved(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag is returned boxed as the task's Object result and unboxed in onPostExecute.
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
