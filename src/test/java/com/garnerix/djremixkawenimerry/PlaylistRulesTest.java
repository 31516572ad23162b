/*
 * Checks the playlist rules against a loopback HTTP server and the Robolectric application. They
 * cover the manager's LOAD status by file age and content, the expansion of PLS and M3U station
 * playlists fetched over HTTP, a cancel that lands while a fetch is blocked, the JSON round trip
 * with list identity, and index movement under each repeat and shuffle mode. serve() gives every
 * test a fresh server on a free port and stop() closes it. The /slow.m3u handler and the two
 * latches let the test thread hold a fetch open on a worker until it has cancelled.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.garnerix.djremixkawenimerry.Playlist.AdvanceReason.MANUAL;
import static com.garnerix.djremixkawenimerry.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the playlists rest on: the load age check and errors, expansion and its cancel, list identity, advancing, JSON. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * One hour in milliseconds, used to set the saved file's modification time on either side of
     * the 24 h default age.
     */
    static final long HOUR = 3600000L;
    /**
     * reached tells the test that the slow handler has been entered, so a fetch is in progress;
     * release holds that handler until the test has cancelled. JUnit builds a new instance for
     * each test, so every test starts with unused latches.
     */
    final CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
    HttpServer server;
    String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default, so
        // parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream URLs inside these bodies are only listed and never fetched. The expected
        // result in expandResolvesStationPlaylists shows that each stream takes the title passed
        // for the entry, not the PLS Title line.
        server.createContext("/a.pls", reply("[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1/s1\nTitle1=One\nFile2=http://127.0.0.1/s2\n"));
        server.createContext("/b.m3u", reply("#EXTM3U\n#EXTINF:-1,Three\nhttp://127.0.0.1/s3\n"));
        // The 10 s bound on the wait lets the handler reply and finish even if a test fails before
        // it counts down release.
        server.createContext("/slow.m3u", exchange -> {
            reached.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply("http://127.0.0.1/s9\n").handle(exchange);
        });
        server.start();
        // base carries the chosen port and is the only way the tests reach the server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Replies with status 200 and the body as UTF-8; closing the response stream completes the
     * exchange.
     */
    static HttpHandler reply(String body) {
        return exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // A positive length fixes the Content-Length, so it must equal the number of bytes
            // written.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /**
     * Passes files as the first three arrays, so each entry's other strings equal its file; for
     * example "t.wav" also comes back as its title.
     */
    static Playlist.PlaylistBuilder builder(String[] files, String... types) {
        return new Playlist.PlaylistBuilder("e/1", "e").expand(files, files, files, types);
    }

    /** The manager's LOAD: fresh (at most 24 h by default, any age with max age 0), stale (also in the future), broken, missing. */
    @Test
    public void loadChecksAgeAndTellsMissingFromBroken() throws Exception {
        // The saved list is written once and only its modification time and content change between
        // the LOAD calls.
        Host host = PlaylistManagerTest.host();
        Application app = host.app;
        new Playlist.PlaylistLoader(PlaylistManagerTest.list("r/1", "a.wav")).write(app, "r.json");
        File file = app.getFileStreamPath("r.json");
        long now = System.currentTimeMillis();
        // At 23 h the file is within the default 24 h, so it is FRESH; at 25 h it is STALE. A max
        // age of 0 accepts any age.
        file.setLastModified(now - 23 * HOUR);
        assertEquals(PlaylistStatus.FRESH, load(host, null));
        file.setLastModified(now - 25 * HOUR);
        assertEquals(PlaylistStatus.STALE, load(host, null));
        assertEquals(PlaylistStatus.FRESH, load(host, 0L));
        // One hour in the future also counts as STALE, so a clock set back cannot keep a list
        // fresh.
        file.setLastModified(now + HOUR);
        assertEquals(PlaylistStatus.STALE, load(host, null));
        // A JSON object cut off inside the items array must give ERROR_LOADING, which is distinct
        // from the NOT_FOUND given once the file is deleted. Max age 0 rules out age as the cause.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"id\":\"r/1\",\"items\":[{".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, load(host, 0L));
        assertTrue(file.delete());
        assertEquals(PlaylistStatus.NOT_FOUND, load(host, 0L));
    }

    /**
     * Sends LOAD for r.json and adds MAX_AGE_MILLISECS only when maxAge is non-null, so null
     * exercises the default. The status is read only after host.deliver().
     */
    static PlaylistStatus load(Host host, Long maxAge) {
        Intent intent = PlaylistManagerTest.intent(host.app, Audio626974_PlaylistManager.class, "74", "LOAD", "r.json");
        if (maxAge != null) intent.putExtra(PlaylistManagerTest.X + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.deliver();
        return Audio626974_PlaylistManager.readStatus(host.app);
    }

    /** Expansion resolves PLS and M3U station playlists into live streams with the entry's title; a failed fetch builds nothing. */
    @Test
    public void expandResolvesStationPlaylists() {
        // The asset stays a single non-live item. a.pls yields two live streams and b.m3u yields
        // one, all in entry order, giving four items in all.
        Playlist list = builder(new String[]{"t.wav", base + "/a.pls", base + "/b.m3u"}, "asset", "playlist", "playlist").build();
        String got = "";
        for (int i = 0; i < list.getCount(); i++) {
            AudioItem item = list.getItem(i);
            // The base is removed from the title so the expected text does not depend on the port.
            got += item.uri + " " + item.title.replace(base, "") + " " + item.playbackType.isLiveStream() + ", ";
        }
        assertEquals("t.wav t.wav false, http://127.0.0.1/s1 /a.pls true, http://127.0.0.1/s2 /a.pls true, http://127.0.0.1/s3 /b.m3u true, ", got);
        // No context matches /none.pls, so the fetch fails, and one failed station is enough for
        // build() to return null.
        assertNull(builder(new String[]{base + "/none.pls"}, "playlist").build());
    }

    /** A cancel from another thread while a station is being fetched makes the expansion build nothing. */
    @Test
    public void cancelDuringExpandBuildsNothing() throws Exception {
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("e/1", "e");
        String[] files = {base + "/slow.m3u", "t.wav"};
        // Expansion runs on a worker so that the test thread is free to cancel while the worker is
        // blocked inside the slow handler.
        Thread worker = new Thread(() -> expander.expand(files, files, files, new String[]{"playlist", "asset"}));
        worker.start();
        // Once reached opens, the fetch has begun, which is why isRunning() must already be true.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        // The cancel comes before release, so it lands mid-fetch; release then lets the blocked
        // response complete.
        expander.cancel();
        release.countDown();
        worker.join(10000);
        assertTrue(expander.isCancelled());
        // The fetch does succeed after the release and t.wav is still there, yet a cancelled
        // expansion builds nothing.
        assertNull(expander.build());
    }

    /** The saved JSON reads back with every field and item in order, and the copy is the same list. */
    @Test
    public void savedListReadsBackAsSameList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist list = PlaylistManagerTest.list("j/1", "a.wav", "b.wav", "c.wav");
        list.title = "T";
        list.audioFolder = "audio";
        list.ownerClassName = "O";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        list.getItem(2).artist = "Ar";
        new Playlist.PlaylistLoader(list).write(app, "j.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "j.json");
        Playlist copy = loader.read(app);
        // Traced: the id, the helper's name "name" and the set fields come back unchanged; creator
        // and album were never set and stay null; the current index 1 and the count 3 survive.
        assertEquals("j/1 name T null audio O ALL_TRACKS SEQUENTIAL 1 3 Ar null", copy.id + " " + copy.name + " " + copy.title + " "
                + copy.creator + " " + copy.audioFolder + " " + copy.ownerClassName + " " + copy.repeatMode + " " + copy.shuffleMode
                + " " + copy.getCurrentIndex() + " " + copy.getCount() + " " + copy.getItem(2).artist + " " + copy.getItem(2).album);
        // The copy counts as the same list but not as identical to the original. Items are still
        // found by equality and by uri.
        assertTrue(copy.isSameList(list));
        assertFalse(copy.isIdentical(list));
        assertEquals(2, copy.indexOfItem(list.getItem(2)));
        assertEquals(1, copy.indexOfUri("b.wav"));
        assertFalse(copy.isSameList(null));
        assertFalse(copy.isSameList(PlaylistManagerTest.list("j/2", "a.wav", "b.wav", "c.wav")));
        // Two lists with null ids are never the same list.
        assertFalse(PlaylistManagerTest.list(null).isSameList(PlaylistManagerTest.list(null)));
    }

    /** At the end of the list under each repeat mode, manual moves wrap, invalid indexes; shuffle plays each track once. */
    @Test
    public void advanceKeepsInBoundsAndShuffleVisitsEachOnce() {
        Playlist list = PlaylistManagerTest.list("m/1", "a", "b", "c");
        String moves = "";
        // At the last index (2 of 3) a TRACK_ENDED move gives OFF: false and stays at 2,
        // ONE_TRACK: true and stays at 2, ALL_TRACKS: true and wraps to 0.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            list.repeatMode = mode;
            list.setCurrentIndex(2);
            moves += mode + ":" + list.moveToNext(TRACK_ENDED) + list.getCurrentIndex() + " ";
        }
        list.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF and the index at 0, a manual previous still wraps to 2 and a manual next wraps
        // to 0, so only track ends respect OFF.
        moves += list.moveToPrevious() + "" + list.getCurrentIndex() + " " + list.moveToNext(MANUAL) + list.getCurrentIndex();
        assertEquals("OFF:false2 ONE_TRACK:true2 ALL_TRACKS:true0 true2 true0", moves);
        assertNull(list.getItem(3));
        assertNull(list.getItem(-1));

        String[] uris = new String[12];
        for (int i = 0; i < uris.length; i++) uris[i] = "t" + i;
        Playlist shuffled = PlaylistManagerTest.list("m/2", uris);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        List<Integer> order = new ArrayList<>();
        // The loop is bounded at 20 moves. Exactly 12 distinct indexes show that the shuffled pass
        // visits each track once and then moveToNext returns false.
        for (int i = 0; i < 20 && shuffled.moveToNext(TRACK_ENDED); i++) order.add(shuffled.getCurrentIndex());
        assertEquals(12, new HashSet<>(order).size());
        assertEquals(12, order.size());
        // Previous follows the shuffle order: it steps back to the eleventh visited index, not to
        // the current index minus one.
        assertTrue(shuffled.moveToPrevious());
        assertEquals(order.get(10), Integer.valueOf(shuffled.getCurrentIndex()));
    }
}
