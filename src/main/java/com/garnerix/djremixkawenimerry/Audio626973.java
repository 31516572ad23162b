/*
 * Runs a playlist screen for audio tracks. It shows the track list, drives a separately bound
 * playback service through start-service intents, and mirrors that service's local broadcasts in
 * the seek bar, time labels, title and play/pause buttons. The playlist is either built straight
 * from resource arrays or comes back asynchronously from Audio626973_PlaylistManager, whose
 * broadcasts replace the shared playlist field and hand it to the service. Binding and receiver
 * registration happen in onStart and are undone in onStop, so the service reference and the
 * receivers are only live between those calls. Track info runs as progress dialog 3, which starts
 * a metadata task whose listener fills the trackInfo fields and then opens dialog 2.
 */
package com.garnerix.djremixkawenimerry;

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
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.ArrayList;
import java.util.Map;

public class Audio626973 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Receives the playback service's local broadcasts and mirrors them in the player controls.
     * Every action is ignored unless the service currently holds the same list as this screen, so
     * broadcasts about another screen's playlist never touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio626973.this.isCurrentPlaylistPlaying()) {
                if ("com.garnerix.djremixkawenimerry.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.STATE");
                    intent.getIntExtra("com.garnerix.djremixkawenimerry.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException when the state extra names no
                    // PlaybackState constant, and NullPointerException when the extra is missing,
                    // so the sender must always include a valid state name.
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        // Preparing shows the new track's title and the pause button, and rewinds
                        // the seek bar and time text to zero before any position update arrives
                        // for the new track.
                        case Preparing:
                            if (Audio626973.this.audioService != null) {
                                Audio626973.this.setTrackTitleText(Audio626973.this.audioService.getNowPlayingText());
                            }
                            Audio626973.this.updatePlayPauseButtons(true);
                            Audio626973.this.resetTimeBlink();
                            if (Audio626973.this.seekBar != null) {
                                Audio626973.this.seekBar.setProgress(0);
                            }
                            Audio626973.this.setCurrentTimeText("0:00");
                            break;
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset; a stop broadcast can arrive before any refresh has cached
                        // it again.
                        case Stopped:
                            if (Audio626973.this.seekBar == null) {
                                Audio626973.this.seekBar = (SeekBar) Audio626973.this.findViewById(R.id.seekbar);
                            }
                            if (Audio626973.this.seekBar != null) {
                                Audio626973.this.seekBar.setProgress(0);
                            }
                            Audio626973.this.setCurrentTimeText("0:00");
                            Audio626973.this.updatePlayPauseButtons(false);
                            Audio626973.this.resetTimeBlink();
                            // The title is blanked only when it shows something other than the
                            // no-track text, so the no-track placeholder set by refreshPlayerUi
                            // survives a stop.
                            if (Audio626973.this.statusText != null && !Audio626973.this.statusText.equals(Audio626973.this.getString(R.string.no_track))) {
                                Audio626973.this.setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole player, which gives the seek bar its
                            // maximum from the duration and schedules the once-a-second progress
                            // updater.
                            Audio626973.this.refreshPlayerUi();
                            Audio626973.this.updatePlayPauseButtons(true);
                            Audio626973.this.resetTimeBlink();
                            break;
                        // Paused keeps the shown position but starts the blinker, which toggles
                        // the current-time text until resetTimeBlink stops it on the next
                        // Preparing, Stopped or Playing state.
                        case Paused:
                            Audio626973.this.updatePlayPauseButtons(false);
                            if (Audio626973.this.timeBlinker != null) {
                                Audio626973.this.timeBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so each row can reflect the new playback
                    // state of its track.
                    RecyclerView.Adapter adapter = Audio626973.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garnerix.djremixkawenimerry.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio626973.this.seekBar != null) {
                        int newPosition = intent.getIntExtra("com.garnerix.djremixkawenimerry.extra.SEEK_POSITION", 0);
                        Audio626973.this.seekBar.setProgress(newPosition);
                        Audio626973.this.setCurrentTimeText(TimeFormat.format(newPosition));
                    }
                } else if ("com.garnerix.djremixkawenimerry.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title becomes the no-track text. A non-empty title is
                    // replaced by an empty one when the service is Stopped and the label shows
                    // real text, matching the Stopped branch that clears it. Example: service
                    // Stopped, statusText "Track A", incoming "Track B" gives "".
                    if (title == null || title.length() == 0) {
                        title = Audio626973.this.getString(R.string.no_track);
                    } else if (!(Audio626973.this.audioService == null || Audio626973.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio626973.this.statusText == null || Audio626973.this.statusText.equals(Audio626973.this.getString(R.string.no_track)))) {
                        title = "";
                    }
                    Audio626973.this.setTrackTitleText(title);
                } else if (!"com.garnerix.djremixkawenimerry.broadcast.TRACK_CHANGED".equals(action) && "com.garnerix.djremixkawenimerry.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio626973.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the result of a stream info task for one item. Success and failure both end in
     * showTrackInfo, failure with the empty info, so the dialog still opens with the item's own
     * title and description.
     */
    class StreamInfoListener implements ProgressListener {
        final AudioItem item;

        StreamInfoListener(AudioItem audioItem) {
            this.item = audioItem;
        }

        public void onProgress(Object result) {
            // The result is cast to ShoutcastInfo, so the stream task must deliver exactly that
            // type on success.
            Audio626973.this.showTrackInfo(this.item, (ShoutcastInfo) result);
        }

        public void onError(Object result) {
            Audio626973.this.showTrackInfo(this.item, ShoutcastInfo.empty());
        }
    }

    /**
     * Receives file or asset metadata for one item and turns it into the trackInfo fields behind
     * dialog 2, then swaps the progress dialog for the info dialog.
     */
    class FileInfoListener implements ProgressListener {
        final AudioItem item;

        FileInfoListener(AudioItem audioItem) {
            this.item = audioItem;
        }

        public void onProgress(Object result) {
            // The task is cleared first, so cancelling the progress dialog from here on finds no
            // task and does nothing.
            Audio626973.this.trackInfoTask = null;
            // The result is expected as a list whose first element maps tag names to String
            // values. Any other result, or an empty list, leaves the fields as they were and goes
            // straight to closing the progress dialog and opening the info dialog.
            if (result instanceof ArrayList) {
                ArrayList<?> arrayList = (ArrayList<?>) result;
                if (arrayList.size() > 0) {
                    Map<?, ?> map = (Map<?, ?>) arrayList.get(0);
                    // A missing or empty tag map falls back to the item's own title and
                    // description, with artist, album, year and stream sections blank.
                    if (map == null || map.size() == 0) {
                        Audio626973.this.trackInfoTitle = this.item.title;
                        Audio626973.this.trackInfoArtist = "";
                        Audio626973.this.trackInfoAlbum = "";
                        Audio626973.this.trackInfoYear = "";
                        Audio626973.this.trackInfoDescription = this.item.description;
                        Audio626973.this.trackInfoShoutcast = "";
                    } else {
                        // Each value is cast to String, so a non-String value in the map would
                        // throw ClassCastException; an empty title falls back to the item's title.
                        String value = (String) map.get("title");
                        if (value == null || value.length() <= 0) {
                            value = this.item.title;
                        }
                        Audio626973.this.trackInfoTitle = value;
                        // The artist falls back to album_artist, and is blank if both are empty.
                        // Example: artist "" and album_artist "Band" gives "Band".
                        String artist = (String) map.get("artist");
                        if (artist == null || artist.length() <= 0) {
                            artist = (String) map.get("album_artist");
                        }
                        if (artist == null || artist.length() <= 0) {
                            Audio626973.this.trackInfoArtist = "";
                        } else {
                            Audio626973.this.trackInfoArtist = artist;
                        }
                        value = (String) map.get("album");
                        if (value == null || value.length() <= 0) {
                            value = "";
                        }
                        Audio626973.this.trackInfoAlbum = value;
                        value = (String) map.get("year");
                        if (value == null || value.length() <= 0) {
                            value = "";
                        }
                        Audio626973.this.trackInfoYear = value;
                        // The comment tag replaces the item's description even when it is empty,
                        // so a tagged file without a comment shows no description section.
                        value = (String) map.get("comment");
                        if (value == null || value.length() <= 0) {
                            value = "";
                        }
                        Audio626973.this.trackInfoDescription = value;
                        Audio626973.this.trackInfoShoutcast = "";
                    }
                    // The list is cleared once its first map has been read.
                    arrayList.clear();
                }
            }
            Audio626973.this.pendingItem = null;
            if (Audio626973.this.handler != null) {
                // Posting runs the dialog swap on the main thread after this callback returns: the
                // progress dialog is removed, then dialog 2 is shown and filled from the fields in
                // onPrepareDialog.
                Audio626973.this.handler.post(new Runnable() {
                    public void run() {
                        Audio626973.this.removeDialog(3);
                        Audio626973.this.showingTrackInfo = true;
                        Audio626973.this.showDialog(2);
                    }
                });
            }
        }

        /**
         * On failure only the progress dialog is removed; no info dialog appears and the fields
         * keep their previous values.
         */
        public void onError(Object result) {
            Audio626973.this.trackInfoTask = null;
            Audio626973.this.pendingItem = null;
            if (Audio626973.this.handler != null) {
                Audio626973.this.handler.post(new Runnable() {
                    public void run() {
                        Audio626973.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows dialog 2 with only what the item itself carries: its title and description, the other
     * sections empty and the scroll reset to the top. It is posted when an asset file cannot be
     * opened.
     */
    class ShowItemInfoRunnable implements Runnable {
        final AudioItem item;

        ShowItemInfoRunnable(AudioItem audioItem) {
            this.item = audioItem;
        }

        public void run() {
            Audio626973.this.removeDialog(3);
            Audio626973.this.showingTrackInfo = true;
            Audio626973.this.trackInfoTitle = this.item.title;
            Audio626973.this.trackInfoArtist = "";
            Audio626973.this.trackInfoAlbum = "";
            Audio626973.this.trackInfoYear = "";
            Audio626973.this.trackInfoShoutcast = "";
            Audio626973.this.trackInfoScrollY = 0;
            Audio626973.this.trackInfoDescription = this.item.description;
            Audio626973.this.showDialog(2);
        }
    }

    /**
     * Removes progress dialog 3; posted when dialog 3 is prepared with no pending item.
     */
    class DismissProgressRunnable implements Runnable {
        public void run() {
            Audio626973.this.removeDialog(3);
        }
    }

    /**
     * Only the positive button keeps the pending pair. onRequestPermissionsResult needs it and
     * clears it afterwards.
     */
    class StoragePermissionClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio626973.this.pendingRequestCode = -1;
                    Audio626973.this.pendingPosition = -1;
                    return;
                // pendingRequestCode doubles as the permission request code, so
                // onRequestPermissionsResult receives 1, 2 or 3 and maps it back to a sound type.
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio626973.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio626973.this.pendingRequestCode);
                    return;
                // Any other button value is treated like cancel and drops the pending request.
                default:
                    Audio626973.this.pendingRequestCode = -1;
                    Audio626973.this.pendingPosition = -1;
                    return;
            }
        }
    }

    /**
     * Dismissing the rationale dialog by back press or outside touch drops the pending request
     * just as the negative button does.
     */
    class StoragePermissionCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            Audio626973.this.pendingRequestCode = -1;
            Audio626973.this.pendingPosition = -1;
        }
    }

    /**
     * The positive button opens the system write-settings screen for this package. Its result
     * returns with PERMISSION_REQUEST_WRITE_SETTINGS, and onActivityResult resumes the pending
     * request from there.
     */
    class WriteSettingsClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio626973.this.pendingRequestCode = -1;
                    Audio626973.this.pendingPosition = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    // The package URI opens the write-settings screen on this app's own entry.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.garnerix.djremixkawenimerry"));
                    Audio626973.this.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    return;
                default:
                    Audio626973.this.pendingRequestCode = -1;
                    Audio626973.this.pendingPosition = -1;
                    return;
            }
        }
    }

    /**
     * Dismissing the write-settings dialog by back press or outside touch drops the pending
     * request just as its negative button does.
     */
    class WriteSettingsCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            Audio626973.this.pendingRequestCode = -1;
            Audio626973.this.pendingPosition = -1;
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * player's state, off the main thread, and redraws the list when anything changed. It reads
     * playlist, audioService and audioCacheService through its activity field, so that field must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio626973 activity;

        @Override
        protected final void onPostExecute(Object obj) {
            // The Boolean comes from doInBackground; the list is redrawn only when the pass
            // reported a change, the task was not cancelled, and the list still exists.
            Boolean hasChanged = (Boolean) obj;
            if (!isCancelled() && hasChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] noParams) {
            // Without both a playlist and the cache service nothing is checked and the result is
            // false.
            Playlist currentPlaylist = this.activity.playlist;
            boolean hasChanged = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Both policy flags are read once per pass, so a change while the pass runs takes
                // effect on the next run.
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // isCurrentPlayer is true when the service holds this list; otherwise
                    // currentItem is AudioItem.empty() and the current-item update below is
                    // skipped by the isCurrentPlayer check.
                    boolean isCurrentPlayer = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlayer ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.getCount();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                // A saved entry stays saved only while caching is enabled and its
                                // file exists; otherwise the saved flag is cleared and a change is
                                // reported.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(itemUri))) {
                                        this.activity.audioCacheService.setItemSaved(itemUri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(itemUri)) {
                                        this.activity.audioCacheService.setItemSaved(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                // The state comes from the entry fetched above. A QUEUED entry is
                                // downloaded now when auto-download is allowed and the item is
                                // downloadable and not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.playbackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlayer || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The current item's entry is rewritten from the live player state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, untouched
                            // when neither. This runs even for items with no downloaded entry.
                            if (isCurrentPlayer && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(itemUri, cacheState);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.getCount();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && this.activity.cachedFileExists(itemUri)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(itemUri)) {
                                        this.activity.audioCacheService.setItemSaved(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; the handler changes no
     * state for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garnerix.djremixkawenimerry.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garnerix.djremixkawenimerry.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this screen's
     * playlist and is synchronised with the player, a missing saved copy triggers expansion from
     * resources, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            String action = intent.getAction();
            boolean wasPlaying;
            if ("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before the playlist field is replaced, so it compares
                // with the old list: true when the player is bound and holds no playlist or the
                // same list. It does not look at the playback state.
                wasPlaying = Audio626973.this.audioService != null && (Audio626973.this.audioService.getPlaylist() == null || Audio626973.this.audioService.getPlaylist().isSameList(Audio626973.this.playlist));
                // The modes are captured before the swap and written onto the new playlist, so the
                // current shuffle and repeat choice carry over to the loaded copy.
                repeatMode = Audio626973.this.getRepeatMode();
                shuffleMode = Audio626973.this.getShuffleMode();
                currentPlaylist = Audio626973_PlaylistManager.getCurrentPlaylist();
                // If the manager holds no playlist, the broadcast changes nothing.
                if (currentPlaylist != null) {
                    Audio626973.this.playlist = currentPlaylist;
                    Audio626973.this.playlist.repeatMode = repeatMode;
                    Audio626973.this.playlist.shuffleMode = shuffleMode;
                    // The player is synchronised before the list redraw, so the new playlist
                    // already carries the player's current index and state when rows are bound.
                    Audio626973.this.syncServicePlaylist(Audio626973.this.playlist);
                    Audio626973.this.refreshTrackList();
                    Audio626973.this.updateShuffleIcon(Audio626973.this.getShuffleMode());
                    Audio626973.this.updateRepeatIcon(Audio626973.this.getRepeatMode());
                    // A loaded playlist is written back through the manager, which also sets it as
                    // the manager's current playlist again.
                    Audio626973.this.savePlaylist();
                    if (wasPlaying) {
                        Audio626973.this.audioService.setPlaylist(Audio626973.this.playlist);
                        Audio626973.this.audioService.resumePosition = 0;
                    }
                    Audio626973.this.refreshPlayerUi();
                    // A paused player of this list gets the blinking time back, as in
                    // onServiceConnected.
                    if (Audio626973.this.audioService != null && Audio626973.this.isCurrentPlaylistPlaying() && Audio626973.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio626973.this.timeBlinker != null) {
                            Audio626973.this.timeBlinker.start();
                        }
                    }
                }
            } else if ("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                Audio626973.this.expandPlaylist();
            } else if ("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here and no UI
                // refresh follows; the refresh progress is hidden at the end even when the manager
                // returned no playlist.
                wasPlaying = Audio626973.this.audioService != null && (Audio626973.this.audioService.getPlaylist() == null || Audio626973.this.audioService.getPlaylist().isSameList(Audio626973.this.playlist));
                repeatMode = Audio626973.this.getRepeatMode();
                shuffleMode = Audio626973.this.getShuffleMode();
                currentPlaylist = Audio626973_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio626973.this.playlist = currentPlaylist;
                    Audio626973.this.playlist.repeatMode = repeatMode;
                    Audio626973.this.playlist.shuffleMode = shuffleMode;
                    Audio626973.this.syncServicePlaylist(Audio626973.this.playlist);
                    Audio626973.this.refreshTrackList();
                    Audio626973.this.updateShuffleIcon(Audio626973.this.getShuffleMode());
                    Audio626973.this.updateRepeatIcon(Audio626973.this.getRepeatMode());
                    if (wasPlaying) {
                        Audio626973.this.audioService.setPlaylist(Audio626973.this.playlist);
                        Audio626973.this.audioService.resumePosition = 0;
                    }
                }
                Audio626973.this.hideRefreshItem();
            } else if (!"com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this point, since PLAYLIST_SAVED is excluded first. valueOf
                // throws IllegalArgumentException for a status name that is no PlaylistStatus
                // constant; only ERROR_EXPANDING hides the refresh progress.
                String statusValue = intent.getStringExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_EXPANDING:
                            Audio626973.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the analytics event name: "Audio" lowercased gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626973_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request code that identifies the write-settings screen's result in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys under which onSaveInstanceState stores screen state and onCreate reads it back;
     * changing a key loses that value across one recreation.
     */
    private static final String BUNDLE_STATUSTEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Contents of track info dialog 2, saved so the dialog can be refilled after recreation.
     */
    private static final String BUNDLE_TRACKINFO_SHOWING = "ShowingTrackInfo";
    private static final String BUNDLE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Key for the item whose metadata was still loading; its presence in restored state makes
     * onCreate treat track info as needed.
     */
    private static final String BUNDLE_GETTING_FILE_METADATA = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Name of the shared preferences file holding repeat and shuffle modes.
     */
    private static final String SHARED_GUID = "com.garnerix.djremixkawenimerry.AudioActivity";
    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Mirror of the title label's text, kept so it survives recreation and can be compared with
     * the no-track text.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved on recreation and reset to 0 for
     * newly loaded info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows; null when no fetch is
     * pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so cancelling dialog 3 or destroying the screen can cancel it.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Uri of the last stream for which no info was obtained; onPrepareDialog skips the query for
     * that uri.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion through the playlist manager; decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once playlist and player are both ready; cleared when
     * consumed.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view shows expansion progress; null until the menu exists, or when
     * no refresh action is wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, for onCreateOptionsMenu to apply.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; restored so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads it from AppInfo; used for the fallback share text.
     */
    int stationId = -1;
    /**
     * Sound request code (1 to 3) and row position carried through the permission and settings
     * dialogs; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Colour for the play, pause, prev and next icons and the text labels; replaced in
     * applyThemeColors.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state.
     */
    private int controlColor = -536870913;
    /**
     * serviceBound is set once the connection reports the service; bindRequested covers the time
     * between bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareItem = true;
    /**
     * Which visibility the blinker applies on its next tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, to start once playlist and player are ready; -1
     * means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. Its callback is where the screen first gets the service,
     * adopts or hands over the playlist, and carries out any auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service object taken from it, so the
            // service must run in this process.
            Audio626973.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio626973.this.serviceBound = true;
            // The controls are refreshed before the playlist sync below, reflecting whatever list
            // the service already holds.
            Audio626973.this.refreshPlayerUi();
            if (Audio626973.this.audioService != null && Audio626973.this.isCurrentPlaylistPlaying() && Audio626973.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio626973.this.timeBlinker != null) {
                    Audio626973.this.timeBlinker.start();
                }
            }
            if (Audio626973.this.playlist != null && Audio626973.this.audioService != null) {
                Playlist servicePlaylist = Audio626973.this.audioService.getPlaylist();
                // When the player already has a non-empty list that is the same as this screen's,
                // the screen switches to the player's own object and points the adapter at it, so
                // the player's selection and order show in the list.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (Audio626973.this.playlist.isSameList(servicePlaylist)) {
                        Audio626973.this.playlist = servicePlaylist;
                        Audio626973.this.audioService.resumePosition = 0;
                        Audio626973.this.audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio626973.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio626973.this.audioService.setPlaylist(Audio626973.this.playlist);
                    Audio626973.this.audioService.resumePosition = 0;
                    Audio626973.this.audioService.setResumePlayback(false);
                }
                // An explicit track from the launching intent wins over the generic request, and
                // each is cleared after use so it runs only once.
                if (Audio626973.this.autoPlayTrack >= 0) {
                    Audio626973.this.playTrackAt(Audio626973.this.autoPlayTrack);
                    Audio626973.this.autoPlayTrack = -1;
                    Audio626973.this.autoPlayPending = false;
                } else if (Audio626973.this.autoPlayPending) {
                    Audio626973.this.playTrackAt(0);
                    Audio626973.this.autoPlayPending = false;
                }
            }
            Audio626973.this.updateShuffleIcon(Audio626973.this.getShuffleMode());
            Audio626973.this.updateRepeatIcon(Audio626973.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio626973.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once connected, audioCacheService serves CacheSyncTask, the
     * context menu and cachedFileExists.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio626973.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio626973.this.cacheServiceBound = true;
            Audio626973.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio626973.this.audioCacheService.loadAndMerge("Audio626973_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio626973.this.cacheServiceBound = false;
            // The cache listener is dropped together with the connection.
            Audio626973.this.cacheListener = null;
        }
    };
    // Toggles the current time text on and off while playback is paused
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio626973.this.currentTimeView != null) {
                // INVISIBLE, not GONE, so the time keeps its space while blinking.
                if (Audio626973.this.timeBlinkVisible) {
                    Audio626973.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio626973.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips on every tick, so visible and invisible alternate; resetTimeBlink
                // forces visible without touching the flag.
                Audio626973.this.timeBlinkVisible = !Audio626973.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the player's position once a second while it plays, rescheduling itself on the seek
     * bar; the chain stops once the player is not playing, or when the player or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio626973.this.audioService != null && Audio626973.this.seekBar != null) {
                int position = Audio626973.this.audioService.getCurrentPosition();
                // -1 marks an unknown position: the bar is given -1 and the time shows 0:00.
                if (position != -1) {
                    Audio626973.this.seekBar.setProgress(position);
                    Audio626973.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio626973.this.seekBar.setProgress(position);
                    Audio626973.this.setCurrentTimeText("0:00");
                }
                if (Audio626973.this.audioService.isPlaying()) {
                    // refreshPlayerUi starts this chain; each run posts the next one 1000 ms
                    // later.
                    Audio626973.this.seekBar.postDelayed(Audio626973.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title with artist, album and year in parentheses, then
     * the uri for remote items, wrapped in the listening_to string. Example: title Intro, artist
     * Band, album Live gives Intro (Band, Live); a remote item adds a space and its uri.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            String title = item.title;
            // Without a title only the uri is used, and the remote suffix below is not added.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Missing parts are skipped with their commas: artist and album alone give (Band,
                // Live); a year alone gives just the year in parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Negative positions are ignored; any other tapped row is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row position and its group id
     * selects the action, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (this.playlist != null) {
            // Positions outside the playlist get no entries at all; a null item still gets the
            // sound and share entries under a generic header.
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.allowRingtone) {
                    // The ringtone entry is offered only on devices with phone service.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.allowNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.allowAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.allowShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // A title colour of -1 leaves the controls background unchanged; the body colour goes to
        // applyThemeColors either way.
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Colours the player controls. A textColor of -1 takes the accent from the toolbar theme;
     * otherwise textColor is the accent. controlColor is the theme's indicator colour derived from
     * the accent, or the accent itself without a toolbar theme. Icons and labels get the accent;
     * the shuffle and repeat indicators get controlColor.
     */
    private void applyThemeColors(int textColor) {
        // With -1 and no toolbar theme, accentColor keeps its earlier value.
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = textColor;
            }
        } else {
            this.accentColor = textColor;
        }
        this.controlColor = this.accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN paints the colour over the icon's opaque pixels only, keeping its shape.
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WriteSettingsClickListener starts the settings screen with this request code. Once
        // granted, the pending request moves on to the storage permission step. A refusal drops it.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingPosition == -1)) {
                    requestPermissionThenSetSound(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player control buttons. Play, pause and stop go to the player as
     * start-service intents; prev and next go to the player only when it holds this list, and
     * otherwise just move this list's selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play, pause and stop are ignored while no player is bound.
                if (this.audioService != null) {
                    // The player is handed this playlist before the play intent, so the index in
                    // the intent refers to it; with no playlist, index 0 is sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // When the player holds another list, prev only moves this list's selection and
                // redraws it, without starting playback; with no playlist a toast reports it.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                RecyclerView.Adapter adapter;
                if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode rptMode = getRepeatMode();
                switch (rptMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Repeat and shuffle live in this named file. The list scroll position uses getPreferences,
     * which is a separate file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(SHARED_GUID, MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Returns the stored shuffle mode under the PLAYLIST_MODE key, SEQUENTIAL when none is stored;
     * an unknown stored name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference comes first. Because it yields a stored or default value whenever the
     * preferences object exists, the playlist, player and SEQUENTIAL fallbacks apply only if that
     * object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same order as getShuffleMode: stored preference, then playlist, then player, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. A builder-made
     * playlist carrying the id, current modes and this class name becomes the manager's current
     * playlist before the intent is sent, and the refresh item shows progress until the receiver
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626973_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio626973/playlist_1";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio626973_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626973_track_files);
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626973_track_titles);
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626973_track_descriptions);
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626973_track_types);
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILENAME", "Audio626973_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list under the same JSON
        // file name that loadPlaylist and savePlaylist use.
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as the max-age extra; the
     * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.action.LOAD", null, this, Audio626973_PlaylistManager.class);
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILENAME", "Audio626973_playlist.json");
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * setCurrentPlaylist runs before startService, so the manager already holds this playlist when
     * the SAVE intent is delivered.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.action.SAVE", null, this, Audio626973_PlaylistManager.class);
        intent.putExtra("com.garnerix.djremixkawenimerry.PlaylistManager.extra.FILENAME", "Audio626973_playlist.json");
        Audio626973_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a player or a new playlist; a player with no list of its own is
        // handed the new one directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the player's list is not this screen's playlist object, it is replaced only
                // if it is the same list, carrying its selection over; a different list makes the
                // method return without handing anything over.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The player's own index is kept if it still points at the player's current
                    // item; otherwise that item is looked up in the new playlist, first as an item
                    // and then by uri. Example: player index 4, but its current item sits at
                    // position 2 of the new playlist, so 2 is used.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOfItem(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player's state is copied onto the new playlist, so saveListPosition records
                // it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the cache
     * service gives for it exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position, and then performs any pending auto-play once a player is bound.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio626973));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean match = this.playlist.isSameList(this.audioService.getPlaylist());
                // Auto-play starts when the player is stopped, or paused on a different list; a
                // player playing any list, or paused on this one, is left alone. Example: paused
                // on this same list, nothing starts.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !match) {
                    playTrackAt(this.autoPlayTrack);
                }
                // autoPlayTrack is cleared even when nothing started, so it is tried only once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean match = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !match) {
                    playTrackAt(0);
                }
            }
            // Reached only with both a playlist and a player, so the generic request is consumed
            // here.
            this.autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 if none was saved; getPreferences
     * uses this activity's own file, separate from getAppPreferences.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index; commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int lastIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the player holds the same list as this screen, whether it is playing, paused
     * or stopped; false without a player or a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        return this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Handles long-press menu picks. The item id carries the row position and the group id the
     * action; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled at the end: the item becomes pendingItem and
            // progress dialog 3 opens, whose preparation starts the metadata task.
            if (groupId != 6) {
                boolean logEvent = false;
                switch (groupId) {
                    case 1:
                        if (this.allowRingtone) {
                            // Setting a sound first needs write-settings access; without it the
                            // settings dialog runs first and onActivityResult continues with the
                            // storage permission step.
                            if (canWriteSettings()) {
                                requestPermissionThenSetSound(1, itemId);
                            } else {
                                requestWriteSettingsThenSetSound(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.allowNotificationSound) {
                            if (canWriteSettings()) {
                                requestPermissionThenSetSound(2, itemId);
                            } else {
                                requestWriteSettingsThenSetSound(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.allowAlarmSound) {
                            if (canWriteSettings()) {
                                requestPermissionThenSetSound(3, itemId);
                            } else {
                                requestWriteSettingsThenSetSound(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (this.allowShare) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildTrackDescription(selected);
                                    // The shared text falls back to the station name when the
                                    // description is empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getStationName(this, this.stationId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Downloads the track and plays it once done: a PLAY intent for the player,
                    // carrying the row, this playlist's id, the manager prefix, the title and a
                    // pending LOAD intent for the saved playlist, is wrapped in a PendingIntent
                    // and handed to the cache download.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.playbackType.isLiveStream()) {
                                // RequestCodes.next gives each PendingIntent its own request code,
                                // so the play and load PendingIntents are not matched to each
                                // other or to earlier ones.
                                int requestCode = RequestCodes.next();
                                String title = selected.title;
                                Intent playIntent = new Intent("com.garnerix.djremixkawenimerry.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYER_TYPE", 0);
                                if (this.playlist != null) {
                                    playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYLIST_ID", this.playlist.id);
                                }
                                playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYLIST_MANAGER_PREFIX", Audio626973_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio626973_PlaylistManager.createLoadIntent(this, "Audio626973_playlist.json");
                                playIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                                // attached.
                                if (playPendingIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.requestDownload(selected.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.garnerix.djremixkawenimerry.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Downloads without playing; live streams and non-downloadable items are
                    // skipped.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.playbackType.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.garnerix.djremixkawenimerry.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", selected.uri);
                                    cacheIntent.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    this.audioCacheService.download(selected.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the pick does nothing.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    // Both groups simply play the row.
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        logEvent = true;
                        break;
                    // Pause applies only when this row is the player's current track of this list;
                    // resume is turned off first.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setResumePlayback(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    // Stop applies under the same condition as pause, again turning resume off
                    // first.
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setResumePlayback(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    // Resets saved progress to 0: for the player's current track it also seeks to
                    // 0; for any other row only the cache record is reset, which needs the cache
                    // service.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.resumePosition = 0;
                                this.audioService.setResumePlayback(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file, directly through the bound cache service or via a
                    // DELETE intent when it is not bound.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (this.audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.garnerix.djremixkawenimerry.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", selected.uri);
                                    startService(cacheIntent);
                                } else {
                                    this.audioCacheService.deleteCachedFile(selected.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (logEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    showDialog(3);
                }
            }
            // Every handled group reports the pick as consumed, including those whose conditions
            // failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and the list, restores dialog and title state, then obtains the playlist:
     * built from resources at once, loaded or expanded by the manager, or left to a manager run
     * already in progress, whose broadcast delivers it after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626973_activity_title);
        // The stub is inflated before the lookups below, so views from the music_controls layout
        // can be found.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout root.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // recyclerView is used without null checks here and in many methods, so the layout must
        // contain R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station id is read once; it only feeds the fallback share text.
        if (this.stationId == -1) {
            this.stationId = AppInfo.getStationId(this);
        }
        boolean needInfo = false;
        // needInfo is true when track info was showing or still loading before recreation; it
        // later selects a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_TRACKINFO_SHOWING);
            needInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_FILE_METADATA);
            if (this.pendingItem != null) {
                needInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACKINFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACKINFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACKINFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(BUNDLE_TRACKINFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACKINFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACKINFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACKINFO_SCROLLY, 0);
            this.statusText = savedInstanceState.getString(BUNDLE_STATUSTEXT);
            // The restored title is shown at once, before the player reconnects.
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading, this screen starts the playlist itself; otherwise
        // the running load or expansion reports back through the receiver.
        if (!Audio626973_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626973_track_types, R.array.Audio626973_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0;
                // maxAge is 0 when track info was showing or loading before recreation, and
                // 86400000 otherwise; it goes to the manager as the max-age extra.
                if (!this.showingTrackInfo && !needInfo) {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same id, modes and owner that expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio626973/playlist_1";
                Playlist.PlaylistBuilder loaded = builder.loadResources(this, R.array.Audio626973_track_files, R.array.Audio626973_track_titles, R.array.Audio626973_track_descriptions, R.array.Audio626973_track_types);
                loaded.creationMode = Playlist.CreationMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is worked out here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626973_track_types, R.array.Audio626973_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running gets its refresh progress shown, deferred until the
            // menu exists if needed.
            if (Audio626973_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window service is the WindowManager; the display rotation is recorded once at
        // creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * If expansion started before the menu existed, startProgressWhenReady is applied now that the
     * refresh item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is wanted; a progress request made
        // before the menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // When the player is not prepared, the text describes this list's selected track;
                // when prepared, it uses the player's now-playing text, skipping the no-track
                // text, plus the uri of a remote item. An empty result falls back to the station
                // name.
                String mainTitle = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        mainTitle = buildTrackDescription(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        mainTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem stream = this.audioService.getCurrentItem();
                    if (stream != null && stream.isRemote()) {
                        if (mainTitle.length() > 0) {
                            mainTitle = mainTitle + " ";
                        }
                        mainTitle = mainTitle + stream.uri;
                    }
                }
                if (mainTitle.length() == 0) {
                    mainTitle = getString(R.string.listening_to, AppInfo.getStationName(this, this.stationId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", mainTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, so restoreListPosition returns to it when the
            // rebuilt list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle menu entries set the mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat menu entries apply only while a playlist exists.
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after a
        // restart or a rebuild.
        saveListPosition();
        // Clears the flag set in onRetainCustomNonConfigurationInstance.
        this.configChanging = false;
    }

    /**
     * True when the uri is non-null and differs from the last stream recorded as giving no info;
     * null never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * For dialog 2, each section's heading, divider line and text are hidden together when its
     * field is null or empty. This keeps empty sections from leaving gaps.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view;
        View iv;
        // Dialog 2 is filled from the trackInfo fields, which the listeners, ShowItemInfoRunnable
        // and showTrackInfo set before showing it.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank heading.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.artist_heading);
                iv = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                iv = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                iv = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                iv = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                iv = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (iv != null) {
                    iv.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll to trackInfoScrollY is posted, so it runs after this preparation
                    // returns and the description text has been set.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio626973.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem as it is prepared: a live stream queries
            // stream info unless its uri is the recorded failure, an asset opens its file
            // descriptor, and any other item reads file metadata from its uri.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.playbackType.isLiveStream()) {
                    // A uri already recorded as giving no info skips the query and shows the empty
                    // info at once.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        ProgressListener streamListener = new StreamInfoListener(item);
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                ProgressListener listener = new FileInfoListener(item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String theUrl = item.uri;
                        // A restored dialog can run before an expandable list is back; the uri is
                        // then used alone.
                        String folderName = this.playlist != null ? this.playlist.audioFolder : null;
                        // The playlist's audio folder prefixes the asset name: folder music and
                        // uri a.mp3 give music/a.mp3; a null or empty folder uses the uri alone.
                        String assetSource = folderName != null && !"".equals(folderName) ? folderName + "/" + theUrl : theUrl;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetSource)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowItemInfoRunnable(item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed on the next message, after this
            // preparation returns.
            if (this.handler != null) {
                this.handler.post(new DismissProgressRunnable());
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
     * pendingPosition is passed as the row position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or empty result sets no sound; in every branch the pending pair is cleared
        // afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen re-syncs an expandable playlist from the manager's
        // recorded status: EXPANDED expands again, SAVED reloads the saved file with a max age of
        // 86400000.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio626973_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way until the next onPause.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is pending; onCreate restores it, and a restored
        // dialog 3 then restarts the fetch in onPrepareDialog.
        if (this.pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_FILE_METADATA, this.pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(BUNDLE_TRACKINFO_SHOWING, this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACKINFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACKINFO_TITLE, this.trackInfoTitle);
        outState.putString(BUNDLE_TRACKINFO_ALBUM, this.trackInfoAlbum);
        outState.putString(BUNDLE_TRACKINFO_ARTIST, this.trackInfoArtist);
        outState.putString(BUNDLE_TRACKINFO_YEAR, this.trackInfoYear);
        outState.putString(BUNDLE_TRACKINFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(BUNDLE_TRACKINFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS, this.startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH, this.needRefreshAction);
        outState.putBoolean(BUNDLE_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(BUNDLE_STATUSTEXT, this.statusText);
    }

    /**
     * bindRequested stops a second bind while the first connection is still pending. Each
     * receiver is registered only while its field is null, and onStop
     * unregisters it and sets it back to null.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playback type preference is re-read each time the screen starts.
        this.playerType = PodcastPreferences.getPlaybackType(this);
        // A bind is requested only once: neither while connected nor while an earlier request
        // still awaits its callback.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.garnerix.djremixkawenimerry.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioService is set only in the
            // connection callback.
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnerix.djremixkawenimerry.broadcast.STATE_CHANGED");
            filter.addAction("com.garnerix.djremixkawenimerry.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garnerix.djremixkawenimerry.broadcast.POSITION_CHANGED");
            filter.addAction("com.garnerix.djremixkawenimerry.broadcast.TRACK_CHANGED");
            filter.addAction("com.garnerix.djremixkawenimerry.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnerix.djremixkawenimerry.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garnerix.djremixkawenimerry.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garnerix.djremixkawenimerry.Audio626973.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed at once; before the connection arrives they show the no-track
        // state.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving, unless the manager is itself saving or
        // expanding.
        if (this.playlistExpandable && !Audio626973_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the task ends its loop early through the isCancelled checks.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // unbindService also runs while a bind is still pending, which cancels it, so no
        // connection arrives after stop.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so they are looked up again after a
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Hides any refresh progress and clears a deferred progress request.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is updated even when the label is not found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing is requested and the player holds this list;
     * exactly one of the two buttons is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Selects and plays a row through the player. The item comes from the adapter, so nothing is
     * sent when the adapter has no item for the position or no player is bound; the selection is
     * still moved.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The adapter is cast to AudioListAdapter, the type refreshTrackList installs.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            Intent startPlaying = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startPlaying.putExtra("com.garnerix.djremixkawenimerry.extra.TRACK_INDEX", position);
            startService(startPlaying);
            // Clearing the cached title view makes refreshPlayerUi's title check true, so the
            // label is replaced with the player's now-playing text.
            this.trackTitleView = null;
            // If the connection was lost, the play intent is reused to bind again, and the UI
            // refresh then happens in onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(startPlaying, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the player. Without a player, or
     * with the player on another list, everything shows the no-track state; otherwise a prepared
     * player supplies duration, position and title, and the progress updater is started while it
     * plays.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every refresh, since onStop drops the cached one.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    int position;
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no label is cached, no text is recorded, or
                    // the no-track text is showing, so an error or other text set by broadcasts is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second position updater.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; a user drag seeks the player only while
                // it holds this list, and the time text follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio626973.this.audioService != null) {
                            if (Audio626973.this.isCurrentPlaylistPlaying()) {
                                Audio626973.this.audioService.seekTo(progress);
                            }
                            Audio626973.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * value show the shuffle icon in the control colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.controlColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the control colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.controlColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the player, this playlist, the indicator and the stored preference,
     * then shows the status text; a null or empty status shows no toast, as the options menu
     * passes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Shuffles this playlist when switching to SHUFFLE, then brings the player's list into line:
     * its mode is set, and it is shuffled too unless hasSameOrder reports it already matches this
     * playlist; with no screen playlist to compare, it is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        Playlist activePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            boolean regenerateList;
            activePlaylist.shuffleMode = mode;
            if (mode != Playlist.ShuffleMode.SHUFFLE) {
                regenerateList = false;
            } else if (this.playlist != null) {
                regenerateList = !activePlaylist.hasSameOrder(this.playlist);
            } else {
                regenerateList = true;
            }
            if (regenerateList) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One Toast is reused, so repeated taps update its text instead of queueing new toasts; null
     * or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Any other value, including
     * request code 3 if passed unmapped, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stops the blinker and makes the time visible; if the time view has not been looked up yet,
     * nothing is done.
     */
    private void resetTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the refresh item's action view shows progress; before the menu exists the request
     * is remembered in startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when no refresh item exists.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The position is the row from onContextItemSelected. The sound type itself is recovered
     * later from pendingRequestCode.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new WriteSettingsClickListener(), new WriteSettingsCancelListener());
    }

    /**
     * Storage step of the sound flow. Without the permission, a rationale dialog or a direct
     * request follows and the pending pair waits for onRequestPermissionsResult; with it, the
     * sound is set at once and the pair cleared.
     */
    private void requestPermissionThenSetSound(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new StoragePermissionClickListener(), new StoragePermissionCancelListener());
                return;
            } else {
                // requestCode doubles as the permission request code, so the result callback can
                // map it back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Request code to sound type: 1 to ringtone, 2 to notification, 3 to alarm.
        switch (requestCode) {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Shows a two-button dialog; the same click listener serves both buttons and tells them apart
     * by the which value, while the cancel listener covers dismissal by back press or outside
     * touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The arguments are row position first and RingtoneManager sound type second. The checks run in
     * this order: external storage mounted, playlist present, valid index, item not a live stream,
     * then ringtone allowed. A ringtone needs a device with phone service. Notification and alarm
     * sounds do not.
     */
    private void setItemAsSound(int position, int type) {
        // Each failed check ends with its own toast; only an item passing all checks reaches the
        // service.
        if (Audio626973.isExternalStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.playbackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Reached for notification and alarm types, or a ringtone with phone
                        // service; the service gets the item, the playlist's audio folder and the
                        // type, and answers with a RINGTONE_SET or ERROR broadcast.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.garnerix.djremixkawenimerry.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.garnerix.djremixkawenimerry.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        ringtoneIntent.putExtra("com.garnerix.djremixkawenimerry.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Environment reports mounted for external storage with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Clears the finished track-info request: its task and its pending item.
     */
    void clearTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * Nothing to build here: showDialog(2) fills the dialog's views from the trackInfo fields in
     * onPrepareDialog.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Newly loaded track info opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2 for a stream, on the main thread. With stream info the title gains the
     * current song after a blank line and the stream section lists status, listeners, peak,
     * maximum and bitrate; without it only the item's title and description show. Example: item
     * Radio with song Tune gives Radio, a blank line, Tune.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio626973.this.removeDialog(3);
                    String shoutcastMetadata;
                    // Info counts as missing when null or the ShoutcastInfo.empty() object.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // An empty song title leaves the item's title alone.
                        Audio626973.this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
                        StringBuilder descBuf = new StringBuilder();
                        // A status of 0 reads as offline, any other value as online.
                        descBuf.append(Audio626973.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        descBuf.append(lineSeparator);
                        descBuf.append(Audio626973.this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)));
                        descBuf.append(lineSeparator);
                        descBuf.append(Audio626973.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)));
                        descBuf.append(lineSeparator);
                        descBuf.append(Audio626973.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)));
                        descBuf.append(lineSeparator);
                        descBuf.append(Audio626973.this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)));
                        shoutcastMetadata = descBuf.toString();
                    } else {
                        Audio626973.this.trackInfoTitle = item.title;
                        shoutcastMetadata = "";
                    }
                    Audio626973.this.trackInfoShoutcast = shoutcastMetadata;
                    Audio626973.this.trackInfoArtist = "";
                    Audio626973.this.trackInfoAlbum = "";
                    Audio626973.this.trackInfoYear = "";
                    Audio626973.this.trackInfoDescription = item.description;
                    Audio626973.this.trackInfoScrollY = 0;
                    Audio626973.this.showingTrackInfo = true;
                    Audio626973.this.showDialog(2);
                    // A stream whose info could not be read is not queried again.
                    if (Audio626973.this.isNewBadHtml(item.uri) && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                        Audio626973.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Creates the managed dialogs by id: 2 is the track info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and 3 is the indeterminate
     * progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                        // restored after recreation.
                        Audio626973.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        Audio626973.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling the progress stops a running fetch; once a listener has
                        // cleared the task, cancelling does nothing here.
                        if (Audio626973.this.trackInfoTask != null) {
                            Audio626973.this.trackInfoTask.cancel(true);
                            Audio626973.this.trackInfoTask = null;
                            Audio626973.this.pendingItem = null;
                            Audio626973.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels a running fetch and drops the player reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
}
