/*
 * Drives the two playlist screens through Robolectric, launching them as the launcher would and
 * using the AudioService that Host provides. Rows are found by measuring and laying out the
 * RecyclerView. Menus are built by calling the activity's own create and prepare callbacks, and
 * context menus by having a row fill a ContextMenuBuilder. After each step that starts the
 * service, host.deliver() runs before the results are checked. The checks cover what is shown, the
 * intents sent, the preferences written, the service state and the files saved.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two playlist screens as a launcher starts them, with the AudioService the host binds: the
 * list, a tap on a row, the current time, shuffle and repeat, share and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The package prefix shared by the action and extra names and by the preference file name.
     */
    private static final String PREFIX = "com.garnerix.djremixkawenimerry.";
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        // The service is taken once, so tests can read its playing state and repeat mode directly.
        service = host.service(AudioService.class);
    }

    /**
     * setup() takes the activity through create, start and resume. host.deliver() follows so that
     * anything started during launch has run before the test looks.
     */
    private <A extends Activity> A launch(Class<A> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, cls);
        A activity = Robolectric.buildActivity(cls, intent).setup().get();
        host.deliver();
        return activity;
    }

    /** Audio626974's saved list: two assets (the first with tags) and a live stream on localhost. */
    private Audio626974 launch74() throws Exception {
        // The list is saved before launch because the screen reads Audio626974_playlist.json when
        // it starts.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio626974/playlist_2", null).expand(
                new String[] {"track3.wav", "track4.wav", "http://127.0.0.1:9/live"},
                new String[] {"Track Three", "Track Four", "Example Radio"},
                new String[] {"High", "Higher", "Live"},
                new String[] {"asset", "asset", "stream"}).build();
        // These tags appear in the share text only after playback stops, as "(Tones, Ann, 2020)".
        playlist.getItem(0).artist = "Ann";
        playlist.getItem(0).album = "Tones";
        playlist.getItem(0).year = "2020";
        new Playlist.PlaylistLoader(playlist).write(host.app, "Audio626974_playlist.json");
        return launch(Audio626974.class);
    }

    /**
     * Nothing lays out the RecyclerView in a test. Measuring and laying it out at 480x800 binds
     * the visible view holders, so the lookup returns a row that reflects the current adapter
     * state.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The options menu the screen inflates, prepared as before it is shown. */
    private static Menu menu(Activity activity) {
        // The PopupMenu serves only as an empty Menu tied to the activity.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        // Prepare runs after create because it sets the checked states read at the end of
        // shuffleAndRepeatCycleAndPersist.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(Activity activity, int id) {
        // A new menu is built and prepared on each call, so it always matches the current modes.
        activity.onOptionsItemSelected(menu(activity).findItem(id));
    }

    /** Picks the row's context menu entry of a group, as the long press menu hands it back. */
    private static boolean contextSelect(Activity activity, int position, int group) {
        // The row fills the menu as it would on a long press. The first item of the wanted group
        // is returned to the activity, and group 4 is share.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("no context menu group " + group);
    }

    private String sharedText(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls read
        // consecutive shares.
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void audio626973ListsItsTracksFromResources() {
        Audio626973 activity = launch(Audio626973.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertEquals("DJ Remix", activity.getSupportActionBar().getTitle());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track One", text(row(activity, 0), R.id.title));
        assertEquals("A short middle tone", text(row(activity, 1), R.id.description));
        // Audio626973 offers no refresh item, unlike Audio626974.
        assertNull(menu(activity).findItem(R.id.refresh));
    }

    @Test
    public void audio626974ListsItsSavedExpandableList() throws Exception {
        Audio626974 activity = launch74();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track Four", text(row(activity, 1), R.id.title));
        assertEquals("Example Radio", text(row(activity, 2), R.id.title));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        Audio626973 activity = launch(Audio626973.class);
        row(activity, 1).performClick();
        // peek leaves the PLAY intent queued, so host.deliver() can still hand it to the service
        // afterwards.
        Intent play = shadowOf(host.app).peekNextStartedService();
        assertEquals(PREFIX + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals("Track Two", text(activity, R.id.track_title));
        assertEquals("0:02", text(activity, R.id.time_total));
        // Idling the main looper for 1000 ms advances playback. The current time reads 0:01 of the
        // 0:02 total and the seek bar has reached at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        // Only the row that plays shows the play-state mark.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.play_state).getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.play_state).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() {
        Audio626973 activity = launch(Audio626973.class);
        SharedPreferences prefs = host.app.getSharedPreferences(PREFIX + "AudioActivity", 0);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // Off shows colorPrimary and on shows the accent. Each tap on repeat cycles OFF to
        // ONE_TRACK to ALL_TRACKS and back to OFF, and every step is written to REPEAT_MODE.
        assertEquals(tint(0xFF3F51B5), repeat.getColorFilter());
        repeat.performClick();
        assertEquals(tint(0xFFFF4081), repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The tap reaches the service as well as the preferences and the toast.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        repeat.performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(tint(0xFF3F51B5), repeat.getColorFilter());
        // Shuffle goes to SHUFFLE, stored under PLAYLIST_MODE.
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(tint(0xFFFF4081), shuffle.getColorFilter());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Options menu choices write the same preferences. A fresh launch reads them back as
        // checked items.
        select(activity, R.id.repeat_mode_all);
        select(activity, R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        Menu menu = menu(launch(Audio626973.class));
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** The tint of an indicator: the theme's accent when its mode is on, colorPrimary when off. */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void shareFromOptionsMenuAndRowContextMenu() {
        Audio626973 activity = launch(Audio626973.class);
        // Playing row 0 makes it the item that the options-menu share names.
        activity.onItemClick(0);
        host.deliver();
        select(activity, R.id.share);
        assertEquals("I'm listening to Track One", sharedText(activity));
        // The context menu shares the long-pressed row, Track Two, even though Track One is
        // playing.
        assertTrue(contextSelect(activity, 1, 4));
        assertEquals("I'm listening to Track Two", sharedText(activity));
    }

    /**
     * Refresh: the manager expands the list again from the screen's arrays, fetching the station
     * playlist served here, and saves it; the screen shows the expanded list.
     */
    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Audio626974 activity = launch74();
        // The station server is stopped in finally, so a failing refresh does not leave it running
        // for later tests.
        HttpServer station = Host.serveStation();
        try {
            select(activity, R.id.refresh);
            host.deliver();
        } finally {
            station.stop(0);
        }
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The descriptions now come from the screen's own arrays, not the "Higher" and "Live" that
        // launch74 saved.
        assertEquals("A short higher tone", text(row(activity, 1), R.id.description));
        assertEquals("A live radio station", text(row(activity, 2), R.id.description));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(host.app, "Audio626974_playlist.json");
        Playlist saved = loader.read(host.app);
        // The first title is kept. The stream entry's uri is replaced by the one in the fetched
        // station playlist, and that result is what is saved.
        assertEquals("Track Three", saved.getItem(0).title);
        assertEquals("http://radio.example.com:8000/stream", saved.getItem(2).uri);
    }

    @Test
    public void currentTimeBlinksOnlyWhilePaused() {
        Audio626973 activity = launch(Audio626973.class);
        View time = activity.findViewById(R.id.time_current);
        activity.onItemClick(0);
        host.deliver();
        // Pause leaves the current time blinking on a 500 ms phase: it is hidden at 500 ms, shown
        // at 1000 ms and hidden again at 1500 ms.
        activity.findViewById(R.id.pause).performClick();
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        ImageView mark = (ImageView) row(activity, 0).findViewById(R.id.play_state);
        // While paused, the row mark shows the pause icon.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(mark.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.deliver();
        // Play makes the time visible at once, and it stays visible after 1500 ms more.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shareTextFallsBackFromNowPlayingToCurrentItemToStation() throws Exception {
        Audio626974 activity = launch74();
        select(activity, R.id.share);
        // With nothing chosen, the share names the station. Once a track plays, it names the
        // now-playing title.
        assertEquals("I'm listening to DJ Remix Kawe Nimerry", sharedText(activity));
        activity.onItemClick(0);
        host.deliver();
        select(activity, R.id.share);
        assertEquals("I'm listening to Track Three", sharedText(activity));
        // After stop the share falls back to the current item and adds its album, artist and year.
        select(activity, R.id.stop);
        host.deliver();
        select(activity, R.id.share);
        assertEquals("I'm listening to Track Three (Tones, Ann, 2020)", sharedText(activity));
        // For a live stream the share gives the title followed by the stream uri.
        activity.onItemClick(2);
        host.deliver();
        select(activity, R.id.share);
        assertEquals("I'm listening to Example Radio http://127.0.0.1:9/live", sharedText(activity));
    }
}
