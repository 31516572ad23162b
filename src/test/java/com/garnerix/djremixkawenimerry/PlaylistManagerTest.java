/*
 * Drives the three playlist managers as IntentServices, mostly through Host.deliver(), and checks
 * what each action reports and stores. A receiver registered with LocalBroadcastManager records
 * every manager broadcast as a short string, so a test compares the whole sequence of results at
 * once. Stored status is read back with readStatus and the in-memory list with getCurrentPlaylist.
 * The managers keep their current list in static fields and LocalBroadcastManager is a singleton,
 * so setUp clears both before each test.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The managers' LOAD, EXPAND, SAVE and CANCEL intents, broadcasts and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * X prefixes every manager extra key; P is completed with 60, 73 or 74 to name a manager's
     * class or its actions.
     */
    static final String X = "com.garnerix.djremixkawenimerry.PlaylistManager.extra.";
    static final String P = "com.garnerix.djremixkawenimerry.Audio6269";
    /**
     * Entries in arrival order, which is the order the tests assert.
     */
    final List<String> received = new ArrayList<>();
    Host host;
    Application app;

    /** A host without the static state that earlier tests in this sandbox left behind. */
    static Host host() {
        // Dropping the singleton makes the next getInstance build a new manager for this test, so
        // receivers registered by earlier tests no longer get broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio626960_PlaylistManager.setCurrentPlaylist(null);
        Audio626973_PlaylistManager.setCurrentPlaylist(null);
        Audio626974_PlaylistManager.setCurrentPlaylist(null);
        return new Host();
    }

    /** Notes every manager broadcast as NAME[:STATUS][@PLAYLIST_ID]. */
    @Before
    public void setUp() {
        host = host();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        // All five broadcasts of all three managers go to one receiver, so a test also sees
        // broadcasts from managers it did not address.
        for (String nn : new String[]{"60", "73", "74"}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + nn + ".PlaylistManager.broadcast." + b);
            }
        }
        // A broadcast matches a filter only if every category it carries is in the filter, so
        // DEFAULT lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // For example, ERROR with STATUS ERROR_SAVING and no id is noted as
                // ERROR:ERROR_SAVING, and PLAYLIST_LOADED with id x/1 as PLAYLIST_LOADED@x/1.
                String status = i.getStringExtra(X + "STATUS"), id = i.getStringExtra(X + "PLAYLIST_ID");
                received.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                        + (status != null ? ":" + status : "") + (id != null ? "@" + id : ""));
            }
        }, filter);
    }

    /**
     * With nn 60 and LOAD the action is P + "60.PlaylistManager.action.LOAD"; the FILENAME extra
     * is put even when filename is null.
     */
    static Intent intent(Context context, Class<?> cls, String nn, String action, String filename) {
        return new Intent(P + nn + ".PlaylistManager.action." + action, null, context, cls).putExtra(X + "FILENAME", filename);
    }

    /** EXPAND with a screen's four arrays, saving afterwards, as the screens send it. */
    Intent expand(Class<?> cls, String nn, String filename, int... arrays) {
        Intent intent = intent(app, cls, nn, "EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        // The arrays must come in the order files, titles, descriptions, types to land on the
        // matching extras.
        for (int i = 0; i < 4; i++) intent.putExtra(X + extras[i] + "_RES_ID", arrays[i]);
        return intent;
    }

    /** An asset-only list; building it fetches nothing. */
    static Playlist list(String id, String... uris) {
        // Each uri also serves as title and description; passing no uris gives an empty list with
        // the given id.
        String[] types = new String[uris.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder(id, "name").expand(uris, uris, uris, types).build();
    }

    @Test
    public void loadIntentMakesSavedListCurrent() throws Exception {
        // The file does not exist yet, so this LOAD is reported as NOT_FOUND.
        app.startService(intent(app, Audio626960_PlaylistManager.class, "60", "LOAD", "x.json"));
        host.deliver();
        new Playlist.PlaylistLoader(list("x/1", "a.wav", "b.wav")).write(app, "x.json");
        // newLoadIntent builds the same kind of LOAD; now the file is there, so the list becomes
        // current and the status FRESH.
        app.startService(Audio626960_PlaylistManager.newLoadIntent(app, "x.json"));
        host.deliver();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_LOADED@x/1]", received.toString());
        assertEquals(2, Audio626960_PlaylistManager.getCurrentPlaylist().getCount());
        assertEquals(PlaylistStatus.FRESH, Audio626960_PlaylistManager.readStatus(app));
    }

    /** The refresh path: the screen's empty list is expanded from its arrays and saved. */
    @Test
    public void expandIntentExpandsAndSaves() throws Exception {
        // An empty asset list with the screen's id; EXPAND fills it from the arrays and keeps the
        // id, and SAVE_AFTER_EXPANDING makes a save follow.
        Audio626973_PlaylistManager.setCurrentPlaylist(list("Audio626973/playlist_1"));
        app.startService(expand(Audio626973_PlaylistManager.class, "73", "y.json", R.array.Audio626973_track_files,
                R.array.Audio626973_track_titles, R.array.Audio626973_track_descriptions, R.array.Audio626973_track_types));
        host.deliver();
        // Only the expansion broadcast carries the list id; the save broadcast carries none.
        assertEquals("[PLAYLIST_EXPANDED@Audio626973/playlist_1, PLAYLIST_SAVED]", received.toString());
        Playlist expanded = Audio626973_PlaylistManager.getCurrentPlaylist();
        assertEquals("Track Two", expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(PlaylistStatus.SAVED, Audio626973_PlaylistManager.readStatus(app));
        // A fresh loader reading y.json back shows that two tracks were written.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "y.json");
        assertEquals(2, loader.read(app).getCount());
    }

    /** Each manager hands its expanded list to a service whose play request waits for that list. */
    @Test
    public void expansionReachesAPlayWaitingForTheList() throws Exception {
        // One service serves all three managers, so each loop turn replaces the list it is
        // playing.
        AudioService service = host.service(AudioService.class);
        for (String nn : new String[]{"60", "73", "74"}) {
            Class<?> cls = Class.forName(P + nn + "_PlaylistManager");
            ReflectionHelpers.callStaticMethod(cls, "setCurrentPlaylist", ClassParameter.from(Playlist.class, list("e/" + nn)));
            // The play asks for index 1 of a list whose id matches but which is still empty; only
            // after the expansion arrives can Track Two play.
            service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.garnerix.djremixkawenimerry.extra.TRACK_INDEX", 1)
                    .putExtra("com.garnerix.djremixkawenimerry.extra.PLAYLIST_ID", "e/" + nn), 0, 1);
            app.startService(expand(cls, nn, "e.json", R.array.Audio626973_track_files, R.array.Audio626973_track_titles,
                    R.array.Audio626973_track_descriptions, R.array.Audio626973_track_types));
            host.deliver();
            // The message nn names the manager whose turn failed.
            assertEquals(nn, "e/" + nn, service.getPlaylist().id);
            assertEquals(nn, 2, service.getPlaylist().getCount());
            assertEquals(nn, "Track Two", service.getCurrentItem().title);
            assertTrue(nn, service.isPlaying());
        }
    }

    /** Without a current list there is nothing to expand (and no station is fetched). */
    @Test
    public void expandIntentWithoutListReportsError() {
        // host() cleared the current list, so EXPAND has nothing to fill, reports ERROR_EXPANDING
        // and writes no file.
        app.startService(expand(Audio626974_PlaylistManager.class, "74", "z.json", R.array.Audio626974_track_files,
                R.array.Audio626974_track_titles, R.array.Audio626974_track_descriptions, R.array.Audio626974_track_types));
        host.deliver();
        assertEquals("[ERROR:ERROR_EXPANDING]", received.toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio626974_PlaylistManager.readStatus(app));
        assertFalse(app.getFileStreamPath("z.json").exists());
    }

    @Test
    public void saveIntentWritesCurrentList() {
        // SAVE with no current list fails: stored status ERROR_SAVING, broadcast ERROR without an
        // id.
        app.startService(intent(app, Audio626960_PlaylistManager.class, "60", "SAVE", "s.json"));
        host.deliver();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio626960_PlaylistManager.readStatus(app));
        Audio626960_PlaylistManager.setCurrentPlaylist(list("s/1", "a.wav"));
        app.startService(intent(app, Audio626960_PlaylistManager.class, "60", "SAVE", "s.json"));
        host.deliver();
        assertEquals("[ERROR:ERROR_SAVING, PLAYLIST_SAVED]", received.toString());
        assertEquals(PlaylistStatus.SAVED, Audio626960_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("s.json").exists());
    }

    /** CANCEL reaches the running instance in onStartCommand; the work it still has queued reports cancelled. */
    @Test
    @SuppressWarnings("unchecked")
    public void cancelIntentCancelsQueuedWork() throws Exception {
        // Written once; every manager's LOAD below reads this same c.json.
        new Playlist.PlaylistLoader(list("c/1", "a.wav")).write(app, "c.json");
        for (String nn : new String[]{"60", "73", "74"}) {
            Class<IntentService> cls = (Class<IntentService>) Class.forName(P + nn + "_PlaylistManager");
            received.clear();
            ReflectionHelpers.callStaticMethod(cls, "setCurrentPlaylist", ClassParameter.from(Playlist.class, list("c/1")));
            // Built directly rather than through deliver() so that all three start commands run
            // before the worker looper is idled; EXPAND and LOAD are still queued when CANCEL has
            // been seen, and both report cancelled.
            IntentService service = Robolectric.buildIntentService(cls).create().get();
            service.onStartCommand(intent(app, cls, nn, "CANCEL", null), 0, 1);
            service.onStartCommand(intent(app, cls, nn, "EXPAND", null), 0, 2);
            service.onStartCommand(intent(app, cls, nn, "LOAD", "c.json"), 0, 3);
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // EXPAND's error carries the list id c/1 and LOAD's carries none; the stored status is
            // the last one written, and the current list stays empty because c.json was never
            // read.
            assertEquals(nn, "[ERROR:CANCELLED_EXPANDING@c/1, ERROR:CANCELLED_LOADING]", received.toString());
            assertEquals(nn, PlaylistStatus.CANCELLED_LOADING,
                    ReflectionHelpers.callStaticMethod(cls, "readStatus", ClassParameter.from(ContextWrapper.class, app)));
            assertEquals(nn, 0, ((Playlist) ReflectionHelpers.callStaticMethod(cls, "getCurrentPlaylist")).getCount());
        }
    }
}
