/*
 * Tests AudioCacheService and FileDownloader end to end against an in-process HTTP server, with
 * every local broadcast recorded in order. Each test starts services the way the screens do and
 * then checks the recorded broadcasts, the cache map's state and saved flag, and the files on
 * disk. The server answers with a fixed 3000-byte body, and one path pauses half way so a cancel
 * can arrive during the read. Two latches coordinate the server thread and the test thread, and
 * tearDown releases the pause so a failed test does not hang.
 */
package com.garnerix.djremixkawenimerry;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService's intents and FileDownloader against a local HTTP server: download into the
 * cache, delete, save and load the map, refused and failed downloads, cancel, and a download that
 * belongs to another cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix of every action and extra name the services use.
     */
    private static final String P = "com.garnerix.djremixkawenimerry.";
    /**
     * Filled in setUp with repeating bytes 0 to 255, so a misplaced chunk would fail the
     * byte-for-byte comparison.
     */
    private static final byte[] SONG = new byte[3000];
    /**
     * halfSent opens when the slow reply has sent its first 1000 bytes. release lets that reply
     * send the rest, and the reply waits at most 10 seconds for it.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Broadcasts in arrival order. heard() scans from the end, so it returns the most recent
     * match.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // i wraps when cast to byte, giving the pattern 0, 1, ..., 255, 0, ...
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // FileDeleter's work runs at once; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The support library keeps one manager for the process; this test's app gets a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system choose a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // song and slow both send audio. page sends an HTML type with a charset parameter so the
        // type check has to strip it. gone returns 404.
        server.createContext("/song.mp3", ex -> reply(ex, 200, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> reply(ex, 200, "audio/mpeg", true));
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", false));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "audio/mpeg", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here are recorded. Anything else the services broadcast is not
        // seen by the tests.
        for (String action : new String[]{"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.ERROR",
                "FileDownloader.broadcast.CANCELLED", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ALREADY_IN_CACHE"})
            filter.addAction(P + action);
        // With the category in the filter, broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a slow reply that is still paused finishes now and does not
        // hold server.stop.
        release.countDown();
        // Ends the cache service's work so that nothing runs into the next test.
        cache.onDestroy();
        server.stop(0);
    }

    private void reply(HttpExchange exchange, int code, String type, boolean pause) throws IOException {
        // Stores the Accept header of the last request so a test can check what the downloader
        // asked for.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared even for 404, so the error case has a body and the
        // downloader has to fail on the status and not on a missing body.
        exchange.sendResponseHeaders(code, SONG.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first 1000 bytes are flushed before the pause, so the downloader has real
            // progress to report when the cancel arrives.
            out.write(SONG, 0, 1000);
            out.flush();
            if (pause) {
                halfSent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            out.write(SONG, 1000, SONG.length - 1000);
        }
    }

    /** Starts AudioCacheService as the screens do and delivers what follows. */
    private void start(String action, String uri, String fileName) {
        // Uses the same action form as the screens, targeted at AudioCacheService. Missing extras
        // are simply left out.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        if (uri != null) intent.putExtra(P + "extra.FROM_URI", uri);
        if (fileName != null) intent.putExtra(P + "extra.FILENAME", fileName);
        host.app.startService(intent);
        host.deliver();
    }

    /** The last local broadcast heard with the action, or null. */
    private Intent heard(String action) {
        Intent last = null;
        for (Intent intent : heard) if (intent.getAction().equals(P + action)) last = intent;
        return last;
    }

    /**
     * Counts the broadcasts sent from the autoplay PendingIntent. Each one means the service fired
     * the play intent once.
     */
    private int plays() {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) if ("test.PLAY".equals(intent.getAction())) count++;
        return count;
    }

    @Test
    public void downloadCachesTheFileFiresAutoplayAndDeleteRemovesIt() throws Exception {
        String uri = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0);
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.deliver();

        assertEquals("audio/*", accept);
        Intent progress = heard("FileDownloader.broadcast.PROGRESS");
        // The last progress report must equal the full body, and the total must be the declared
        // length. Both are 3000.
        assertEquals(SONG.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SONG.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        File file = new File(heard("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The downloaded file has to sit directly in the cache directory the service reports.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The item is recorded as saved and in the DOWNLOADED state, and autoplay fired exactly
        // once.
        assertTrue(cache.getItem(uri).saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(1, plays());

        // DELETE removes the file, reports the same path in DELETED and clears the saved flag.
        start("DELETE", uri, null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), heard("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.getItem(uri).saved);
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCacheAndEndsTheDownloadNotification() {
        String uri = base + "song.mp3";
        start("DOWNLOAD", uri, null);
        // The first download ends by leaving the foreground, so no notification is left behind.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The second request finds the file already cached. It answers with the cached path and
        // sets the state to READY without downloading again.
        start("DOWNLOAD", uri, null);
        assertEquals(cache.getFilePath(uri), heard("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertTrue("no download runs, so no download notification stays", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void saveCacheThenLoadCacheRoundTripsTheMap() {
        String uri = base + "song.mp3";
        start("DOWNLOAD", uri, null);
        // Saving has to report the file name it wrote, so the later load can be tied to the same
        // file.
        start("SAVE_CACHE", null, "roundtrip_cache.dat");
        assertEquals("roundtrip_cache.dat", heard("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A new process starts with an empty registry, so the map can only come from the file.
        AudioCacheService.registerCache("roundtrip_cache.dat", null);
        // LOAD_CACHE has to rebuild the map from the file: same saved flag, same state and same
        // file path as before.
        start("LOAD_CACHE", null, "roundtrip_cache.dat");
        AudioCacheMap loaded = AudioCacheService.findCache("roundtrip_cache.dat");
        assertNotNull(loaded);
        assertTrue(loaded.getItem(uri).saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItem(uri).state);
        assertEquals(cache.getFilePath(uri), loaded.getFilePath(uri));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithNoFile() {
        // Each case pairs a path with text the error message must contain: the refused MIME type
        // without its charset, or the HTTP status code.
        String[][] cases = {{"page.mp3", "text/html"}, {"gone.mp3", "404"}};
        for (String[] c : cases) {
            String uri = base + c[0];
            start("DOWNLOAD", uri, null);
            Intent error = heard("FileDownloader.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            // After either failure the item is in ERROR, is not saved and has no file, so nothing
            // partial counts as cached.
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.getItem(uri).saved);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        // Neither case may report a finished download.
        assertNull(heard("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelMidDownloadLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        // download() only queues a start of FileDownloader. That start is taken from the shadow
        // and run by hand below.
        cache.download(uri);
        // The downloader is run here rather than by Host.deliver, so that CANCEL can reach it
        // while its worker thread is still reading.
        Intent request = shadowOf(host.app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        // The first start id queues the download on the service's worker thread. It returns at
        // once, with the read still running there.
        downloader.get().onStartCommand(request, 0, 1);
        // Waits until the server has sent its first 1000 bytes, so the cancel is guaranteed to
        // arrive during the read.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Delivers the progress broadcasts that have been posted so far.
        shadowOf(Looper.getMainLooper()).idle();

        // cancelDownload is expected to send CANCEL to FileDownloader as a new service start.
        cache.cancelDownload(uri);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The second start id carries the cancel while the first download is still in its read
        // loop.
        downloader.get().onStartCommand(cancel, 0, 2);
        // The rest of the body arrives before the stop it asked for, so its worker drains its queue.
        release.countDown();
        // mServiceLooper is the IntentService's private worker looper. Idling it runs the queued
        // work to the end before the service is destroyed.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        downloader.destroy();
        // Delivers the CANCELLED broadcast and the cache service's reaction to it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(uri, heard("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertNull(heard("FileDownloader.broadcast.ERROR"));
        assertNull(heard("AudioCache.broadcast.DOWNLOADED"));
        // A cancelled download leaves the item in CANCELLED with no file, and no ERROR or
        // DOWNLOADED broadcast is sent.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    /** A directory as target takes the file name from the URI; a bare CANCEL is still reported. */
    @Test
    public void downloaderNamesADirectoryTargetAndReportsABareCancel() {
        File dir = host.app.getCacheDir();
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "song.mp3").putExtra(P + "extra.TO_PATH", dir.getPath()));
        host.deliver();
        // The target is a directory, so the file gets its name from the URI's last segment and
        // holds all 3000 bytes.
        assertEquals(SONG.length, new File(dir, "song.mp3").length());

        // A CANCEL sent with no download running still has to be answered with CANCELLED.
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.deliver();
        assertNotNull(heard("FileDownloader.broadcast.CANCELLED"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() {
        String uri = base + "song.mp3";
        // The calls a bound screen makes: its cache file, then download-and-play.
        cache.setCurrentFile("first_cache.dat");
        // Delivers the queued work so that the first cache file is current before the download is
        // requested.
        host.deliver();
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0);
        cache.requestDownload(uri, false, true, play);
        // The switch happens before the queued download runs, so the download finishes while the
        // second file is current.
        cache.setCurrentFile("second_cache.dat");
        host.deliver();

        String path = heard("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        assertEquals(1, plays());
        // The finished download must not show up in the second file's map, even though DOWNLOADED
        // was broadcast and autoplay fired.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(uri).state);

        // Switching back to the first file has to bring back the record of that download: saved,
        // DOWNLOADED and the same path.
        cache.setCurrentFile("first_cache.dat");
        host.deliver();
        assertTrue(cache.getItem(uri).saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, cache.getFilePath(uri));
    }
}
