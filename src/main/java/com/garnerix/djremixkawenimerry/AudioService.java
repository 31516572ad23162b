/*
 * Owns one MediaPlayer and drives it from the Playlist it holds. Start commands and the player's
 * prepared, completion and error callbacks all lead into play, playCurrentItem, pause, stop or
 * fail, which move the state between Preparing, Playing, Paused and Stopped. Each change is copied
 * into the playlist's playerState before it is broadcast. A PLAY for a list the service does not
 * yet hold is parked in the pending fields until onPlaylistLoaded delivers that list on the main
 * thread. The prepared flag guards every call that needs a ready player, and stop releases the
 * player and ends the started service.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist it holds with a MediaPlayer. The screens bind with the
 * START action, hand over their list with setPlaylist and then send PLAY, PAUSE, STOP, NEXT or
 * PREVIOUS as service starts. Every change is reported by local broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR), and while a track plays the
 * service runs in the foreground with a notification that opens the list's owner screen.
 */
public class AudioService extends Service {

    /** Player states. The names travel as the STATE extra and are read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The screens get these strings through getPlayAction and the other getters, not through the
     * private constants.
     */
    private static final String ACTION_PREFIX = "com.garnerix.djremixkawenimerry.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.garnerix.djremixkawenimerry.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.garnerix.djremixkawenimerry.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * One id for every startForeground call, so each new track replaces the single notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, set in onCreate and cleared in onDestroy. It is only touched on the
     * main thread, which is where the static playlist callbacks hand their work to.
     */
    private static AudioService runningService;

    /**
     * Position (MediaPlayer milliseconds) the next prepared track starts from, used only while
     * resume playback is on. The screens reset it to 0 before they hand over a list.
     */
    public int resumePosition;

    /**
     * Read only in onPrepared, and set through setResumePlayback.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset or release. getDuration, getCurrentPosition,
     * seekTo and the resume path in play check it before they touch the player.
     */
    private boolean prepared;
    /**
     * Kept apart from the playlist's index, so play can tell whether the paused player still holds
     * the requested track, and fail can name the track.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * A PLAY for a list the service does not hold waits here until that list is loaded. The id is
     * null when nothing waits.
     */
    private String pendingPlaylistId;
    /**
     * Index to play when the pending list arrives; -1 means the list's current index, as in play.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // From this point getDuration, getCurrentPosition and seekTo use the player instead of
            // returning -1 or doing nothing.
            prepared = true;
            // Example: with resume on and resumePosition 42000, the track seeks to 42 s before it
            // starts. resumePosition is not cleared here, so later tracks prepared while resume is
            // on start there as well.
            if (resumePlayback && resumePosition > 0) {
                mp.seekTo(resumePosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
            // The service enters the foreground only once audio actually plays, not while it is
            // preparing.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    };

    /**
     * The playlist decides what follows (repeat one, repeat all, shuffle order). When it has
     * nothing left to play, playback stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // TRACK_ENDED marks this as an automatic advance, unlike NEXT, which passes MANUAL. A
            // false result stops the player and ends the service.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
                playCurrentItem();
            } else {
                stop();
            }
        }
    };

    /** Returning true keeps MediaPlayer from also calling onCompletion. */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // fail releases this same player, so mp must not be used after it.
            fail();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The static handle that onPlaylistLoaded reads. A newer instance simply replaces it.
        runningService = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O. On older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a different instance that is already stored
        // is kept.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /** Every bind intent (START, PLAY) gets a binder to this instance. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START reaches only onBind; any other action is ignored. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so only the return value
        // applies.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When the playlist cannot move, the current track keeps playing untouched.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                playCurrentItem();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playCurrentItem();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // deliver these commands again.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names a list (the download-and-play PendingIntent) while the service holds no
     * list or another one keeps its track index pending, shows its TITLE and asks the list's
     * manager to load it. The index is played when onPlaylistLoaded delivers that list.
     */
    private void onPlayRequest(Intent intent) {
        // -1 when the extra is absent, which play treats as the list's current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: while holding list "a", a PLAY naming "b" parks the index and id and sends the
        // load request, while a PLAY naming "a" or no list plays at once.
        if (listId != null && (playlist == null || !listId.equals(playlist.id))) {
            pendingPlaylistId = listId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // A direct play cancels any request that is still parked.
        pendingPlaylistId = null;
        play(index);
    }

    /**
     * Plays the item at index, or at the list's current index (0 without one) for -1. A paused
     * player holding that same item resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: a current index of -1 (none chosen) gives 0, the first item; a current
            // index of 3 replays item 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // An invalid index is dropped silently, with no state change and no broadcast.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resuming needs the player still prepared and holding the same item. Otherwise
        // playCurrentItem loads the track again, for example when a different item now sits at
        // that index.
        if (state == PlaybackState.Paused && prepared && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
            return;
        }
        playCurrentItem();
    }

    /**
     * Loads the playlist's current item into the player and prepares it asynchronously;
     * onPrepared starts it. Assets are opened from the list's audio folder, everything else
     * (stream and remote URLs, local paths) is given to the player as a string.
     */
    private void playCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        // One player is created on first use and then reused; reset returns it to idle so
        // setDataSource may be called again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            player.reset();
        }
        // Cleared at once so that no duration or position of the previous track is read while the
        // new one prepares.
        prepared = false;
        currentItem = item;
        // The text is set before Preparing is broadcast, because the screens read it then.
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        // Carries no extras; it only marks that a new item was loaded.
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                // empty folder opens the uri as given.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                // openFd works only for assets stored uncompressed in the APK. Otherwise it throws
                // an IOException, which ends in fail.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player keeps its own hold on the data once setDataSource returns, so the
                    // descriptor can be closed right away.
                    afd.close();
                }
            } else {
                // The string form covers http and https URLs as well as local file paths.
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later through the player's listeners.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void pause() {
        // A PAUSE while Preparing, Paused or Stopped is ignored, so player is non-null whenever
        // pause reaches it.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // true also removes the notification, while the prepared player stays ready for play
            // to resume.
            stopForeground(true);
        }
    }

    /** Releases the player and leaves the foreground. The service ends once nothing is bound. */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends only the started state; bound screens keep the instance alive until they
        // unbind.
        stopSelf();
    }

    /**
     * Stops, then reports the failure. The ERROR broadcast comes after the Stopped one, because
     * the screens blank the title on Stopped and the message would otherwise vanish at once.
     */
    private void fail() {
        // Read before stop; currentItem survives stop because releasePlayer does not clear it.
        String title = currentItem != null ? currentItem.title : null;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        // Example: the title "Intro" gives unable_to_play formatted with "Intro", and a null or
        // empty title falls back to unable_to_play_this_track.
        intent.putExtra(EXTRA_ERROR_MESSAGE, title != null && title.length() > 0
                ? getString(R.string.unable_to_play, title) : getString(R.string.unable_to_play_this_track));
        sendLocalBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // Nulled after release, so the next playCurrentItem builds a new player instead of
            // resetting a released one.
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The list's playerState follows the service's, so the rows can mark the current track with
     * the right play state.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always sends 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendLocalBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    /** The screens' filters carry CATEGORY_DEFAULT, so every broadcast gets it too. */
    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shown while playing. Tapping it opens the screen that owns the list, with
     * fromNotification=true. A list without a known owner gives a notification that opens
     * nothing.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            try {
                // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
                // PendingIntent, whose extras are refreshed each time.
                Intent open = new Intent(this, Class.forName(playlist.ownerClassName));
                open.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return builder.build();
    }

    /**
     * Called by a playlist manager on its worker thread after a list was loaded. The list is
     * handed to the main thread; there a running service that waits for this list (a
     * download-and-play request) takes it and plays the pending track. Without a running service
     * nothing happens.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting moves the check onto the main thread, where runningService and the pending
        // fields are written, so they are read in order with those writes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // A list that nobody waits for is ignored, so a routine load never changes what is
                // playing.
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    int index = service.pendingTrackIndex;
                    // Cleared before play, so a second delivery of the same list, for example
                    // loaded and then expanded, does not restart it.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with the expanded list, which reaches a
     * service waiting for that list as a loaded one does.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** May be null. The live object is returned; the screens adopt and change it. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the reference (no copy); null is accepted. A list that is replaced by another one no
     * longer shows a play state.
     */
    public void setPlaylist(Playlist playlist) {
        // Example: replacing list A with B sets A's playerState to Stopped so A's rows drop their
        // mark, while passing A again leaves it alone. B's playerState changes only at the next
        // setState.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    /** The item last loaded into the player, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current item is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.playbackType != null && currentItem.playbackType.isLiveStream();
    }

    /** True when a track is prepared, so duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** When on, the next prepared track starts at resumePosition. */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        // prepared also guards player, which is null after release.
        return prepared ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Seeks the prepared track and broadcasts the new position. */
    public void seekTo(int position) {
        if (prepared) {
            // The position goes to the player as given, and the broadcast carries that requested
            // value.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendLocalBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Sets the held list's repeat mode, which decides what follows when a track ends. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults are reported when no list is held; setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
