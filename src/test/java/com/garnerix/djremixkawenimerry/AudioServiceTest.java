/*
 * Runs AudioService end to end under Robolectric: each test opens a screen or fires a
 * PendingIntent, then calls host.deliver() so the intents those handlers started reach the service
 * and the main looper runs the broadcasts that follow. Results are read from three places: the
 * service's own state, its private player field, and the shadow MediaPlayer, so a test sees both
 * what the service reports and what the player is doing. Time moves only through advance(), which
 * idles the main looper for a span; with every track lasting 2000 ms, that is how tracks end and
 * completion handling runs. setUp builds a fresh Host for each test.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven as Android drives it: the Audio626973 screen binds it through the host and
 * sends its intents from its own handlers; the download-and-play PendingIntent is fired as the
 * cache service fires it. Every track lasts 2 s (Host).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's extra keys; the play intent in the PendingIntent test spells each
     * extra key as P plus its suffix.
     */
    private static final String P = "com.garnerix.djremixkawenimerry.";
    /**
     * Replaced in the middle of the PendingIntent test, together with service, so the rest of that
     * test works against a new instance.
     */
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        // Creating a Host installs the 2000 ms media info and binds AudioService, so the service
        // fetched next is the same instance the screens bind to.
        host = new Host();
        service = host.service(AudioService.class);
    }

    /** Next, previous, seek, pause and resume where it paused, then menu stop; no current track then. */
    @Test
    public void playerBarAndMenuStop() {
        // Launched with MAIN and LAUNCHER, as from the launcher; open() fixes the component and
        // delivers whatever the screen started while it was being created.
        Audio626973 screen = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Taps the first row; the service sees the resulting intent only after deliver().
        screen.onItemClick(0);
        host.deliver();
        // click() delivers as well, so the assertion sees the service after it has handled next.
        click(screen, R.id.next);
        assertPlaying("Track Two");
        click(screen, R.id.prev);
        assertPlaying("Track One");

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the screen's listener directly with fromUser true, as a drag would; 1500 ms lies
        // inside the 2000 ms track, so the seek stays on Track One.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.deliver();
        // Both checks use >= because time that passes after the seek only moves the position
        // forward.
        assertTrue(player().getCurrentPosition() >= 1500);
        assertTrue(bar.getProgress() >= 1500);

        click(screen, R.id.pause);
        // Recorded right after the pause so that the resume check below can bound the position.
        int pausedAt = player().getCurrentPosition();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A second passes while paused; a player that kept running would be at about 2500 ms, past
        // the 2000 ms end, so the 100 ms window checked below catches it.
        advance(1000);
        click(screen, R.id.play);
        assertPlaying("Track One");
        int resumedAt = player().getCurrentPosition();
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);
        // Resuming must have put the service back in the foreground with a notification.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        // After the menu stop the service has dropped its player (the field reads null), has left
        // the foreground, and the screen has cleared its title.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(player());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("", text(screen, R.id.track_title));
        // With no current track, going to the current track shows only a toast.
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Repeat and shuffle, set from the menu, decide what plays when a track ends. */
    @Test
    public void repeatAndShuffleDecideNextTrack() {
        Audio626973 screen = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Repeat single is set before playing, so when Track One ends after exactly 2000 ms it
        // starts again.
        menu(screen, R.id.repeat_mode_single);
        screen.onItemClick(0);
        host.deliver();
        advance(2000);
        assertPlaying("Track One");

        // Repeat all: row 1 starts Track Two, its end wraps round to Track One, and One's end goes
        // back to Two.
        menu(screen, R.id.repeat_mode_all);
        screen.onItemClick(1);
        host.deliver();
        advance(2000);
        assertPlaying("Track One");
        advance(2000);
        assertPlaying("Track Two");

        // With repeat off, Track Two is the last track, so its end stops playback and releases the
        // player.
        menu(screen, R.id.repeat_mode_off);
        advance(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(player());

        // Shuffle until the order is Two, One: then One follows Two, and One is the last.
        Playlist sequential = new Playlist.PlaylistBuilder(host.app).loadResources(host.app,
                R.array.Audio626973_track_files, R.array.Audio626973_track_titles,
                R.array.Audio626973_track_descriptions, R.array.Audio626973_track_types).build();
        // Repeats until the service's list differs in order from sequential, which is built from
        // the same four arrays the screen uses; with two tracks, the only other order is Two, One.
        do {
            menu(screen, R.id.shuffle_mode_on);
        } while (service.getPlaylist().hasSameOrder(sequential));
        // Row 1 starts Track Two, as in the repeat-all case; in the shuffled order One follows it
        // and is last, so the first end moves to One and the second stops playback.
        screen.onItemClick(1);
        host.deliver();
        advance(2000);
        assertPlaying("Track One");
        advance(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    /**
     * Audio626974 has its manager expand its list from the station playlist served here
     * and save it. A new process's service does not hold that list, so the download-and-play
     * PendingIntent sends the list's LOAD intent; the loaded list plays, and the notification
     * opens the list's owner screen from the notification.
     */
    @Test
    public void playPendingIntentLoadsListAndNotificationOpensOwner() throws Exception {
        // Serves on a fixed local port; the finally stops the server even if the launch throws, so
        // the port is freed.
        HttpServer station = Host.serveStation();
        try {
            // Launching Audio626974 makes its manager expand its list from the station and save
            // it; deliver() runs that IntentService work to the end.
            ActivityController<Audio626974> launched = Robolectric.buildActivity(Audio626974.class,
                    new Intent(Intent.ACTION_MAIN).setClassName(host.app, Audio626974.class.getName())).setup();
            host.deliver();
            launched.destroy();
        } finally {
            station.stop(0);
        }
        // The old service is destroyed and a fresh Host and service are built, as in a new
        // process; only what was written to app storage carries over.
        service.onDestroy();
        host = new Host();
        service = host.service(AudioService.class);

        // Built as the cache service builds it: track index 1 of playlist_2, plus a nested
        // PendingIntent whose LOAD intent names the saved JSON file, so the service can have the
        // manager load the list it lacks.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio626974/playlist_2")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio626974_PlaylistManager.getPackagePrefix())
                .putExtra(P + "extra.TITLE", "Track Four")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2,
                        Audio626974_PlaylistManager.createLoadIntent(host.app, "Audio626974_playlist.json"), 0));
        // Sending through a PendingIntent queues a started service as the system would; deliver()
        // then runs the service, the manager's LOAD and the broadcast back.
        PendingIntent.getService(host.app, 1, play, 0).send();
        host.deliver();
        assertPlaying("Track Four");
        // The count shows that the whole saved list was loaded, not just the requested track.
        assertEquals(3, service.getPlaylist().getCount());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent of the notification's content PendingIntent is what a tap would start;
        // the screen is then launched with exactly that intent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio626974.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        Audio626974 screen = Robolectric.buildActivity(Audio626974.class, open).setup().get();
        host.deliver();
        assertEquals("Track Four", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** A source that cannot be set, and a player error, stop playback and show ERROR's message. */
    @Test
    public void playerErrorsStopAndReportError() {
        // Replaces Host's provider: each source still lasts 2000 ms but reports
        // MEDIA_ERROR_UNKNOWN at 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return info;
            }
        });
        Audio626973 screen = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        screen.onItemClick(0);
        host.deliver();
        // 1000 ms passes the scheduled error at 500 ms, so by now the service has handled it.
        advance(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Track One", text(screen, R.id.track_title));

        // Makes every file-descriptor data source read as the string "asset", so the exception
        // registered below applies to whichever asset the service sets next.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("unreadable"));
        // Setting Track Two's source now throws IOException; the service has to end Stopped and
        // unprepared without ever starting.
        screen.onItemClick(1);
        host.deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.isPrepared());
        assertEquals("Unable to play Track Two", text(screen, R.id.track_title));
    }

    /**
     * Sets the component to Audio626973 whatever action the intent carries, runs the full setup
     * lifecycle, and delivers what the screen started or bound.
     */
    private Audio626973 open(Intent intent) {
        intent.setClassName(host.app, Audio626973.class.getName());
        Audio626973 screen = Robolectric.buildActivity(Audio626973.class, intent).setup().get();
        host.deliver();
        return screen;
    }

    /**
     * Calls the screen's own click handler with the view, as a tap would, then delivers the intent
     * that handler sends.
     */
    private void click(Audio626973 screen, int id) {
        screen.onClick(screen.findViewById(id));
        host.deliver();
    }

    /**
     * Clicks the options item through the shadow, so the screen's menu handler runs, then delivers
     * what it sent.
     */
    private void menu(Audio626973 screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    /** Lets the clock run, so the player plays on and ends its track. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliver();
    }

    /**
     * Reads the service's private player field by reflection; after a stop it is null.
     */
    private MediaPlayer player() {
        return ReflectionHelpers.getField(service, "player");
    }

    /**
     * Playing means all three agree: the service state, the current item's title, and the shadow
     * player in STARTED.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
