/*
 * Robolectric tests for the track info flow, covering asset tags, file tags, a live stream's
 * status page and the fallbacks when those fail. Each test launches a screen with a known list,
 * picks a row's menu item through pick, and reads the info dialog (id 2) after the progress dialog
 * (id 3). AsyncTask background work goes into tasks instead of running, so a test decides when it
 * runs and on which thread. A local HttpServer serves the status page; statusPage, hold and
 * requested are shared between the test thread and the server's handler thread.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A row's context menu (group 6) opens the progress dialog, whose task fills the info
 * dialog. The tasks' background work is queued here and run when the test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private final List<Runnable> tasks = new ArrayList<>();
    private HttpServer server;
    /**
     * Read on the server's handler thread, so a test's change before a request is seen there; the
     * assertions in streamStatusPage show how it is read: 12 listeners, 40 peak, 100 max, 10
     * unique, 128 kbps, then the song, with the second field 1 showing as online.
     */
    private volatile String statusPage = "<html><body>12,1,40,100,10,128,Artist - Song</body></html>";
    /** While set, the status page waits for it after counting down requested. */
    private volatile CountDownLatch hold;
    /**
     * Count of one, so only the first request to the server signals;
     * cancellingTheProgressDialogDropsTheRunningLoad makes just one.
     */
    private final CountDownLatch requested = new CountDownLatch(1);

    @Before
    public void setUp() {
        // Background steps are appended to tasks instead of executed, so nothing loads until a
        // test runs an entry; results are then posted to the main looper and need an idle to
        // arrive.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void tearDown() {
        // Only start74 creates a server, and a test that stops it early nulls the field so it is
        // not stopped twice.
        if (server != null) {
            server.stop(0);
        }
        // Clears the descriptor transform that two tests install, so it cannot map later tests'
        // descriptors to the asset.
        DataSource.reset();
    }

    @Test
    public void assetTagsOrElseTheItemsOwnTitleAndDescription() throws Exception {
        Activity activity = start(Audio626973.class);
        // A new descriptor is opened for each request, so any descriptor stands for the asset.
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        Dialog dialog = info(activity, 0);
        assertEquals("Low", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        // With tags present the description view is hidden, so text returns null.
        assertEquals(null, text(dialog, R.id.description_text));

        // track2.wav has no tags (reset forgets the tags and the transform)
        ShadowMediaMetadataRetriever.reset();
        // With no tags the dialog falls back to the item's own title and description and hides the
        // artist view.
        dialog = info(activity, 1);
        assertEquals("Track Two", text(dialog, R.id.title_text));
        assertEquals("A short middle tone", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void fileTags() throws Exception {
        Activity activity = start74();
        // Tags are keyed by this exact path string, which must match the path the list stores for
        // row 0.
        String path = new File(activity.getFilesDir(), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = info(activity, 0);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.description_text));
    }

    @Test
    public void fileWithoutTagsIsUntitledAndAnUnreadableFileOnlyToasts() throws Exception {
        Activity activity = start74();
        Dialog dialog = info(activity, 0);
        // The file exists, since start74 wrote 16 bytes, but has no tags, so the title is the
        // untitled string and the artist view is hidden.
        assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));

        String path = new File(activity.getFilesDir(), "song.mp3").getPath();
        // Makes reading this path throw, so the second load fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad"));
        info(activity, 0);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertEquals(null, shadowOf(activity).getDialogById(3));
        // The last shown dialog is still the progress dialog, so no info dialog was shown after
        // the failure and only the toast reports it.
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        assertEquals(activity.getString(R.string.metadata_unable_to_load_metadata), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamStatusPage() throws Exception {
        Activity activity = start74();
        Dialog dialog = info(activity, 1);
        // The station name, a blank line, then the song from the last field of the status page.
        assertEquals("Example Radio" + NL + NL + "Artist - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (10 unique)" + NL + "Peak listeners: 40" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio station", text(dialog, R.id.description_text));
    }

    @Test
    public void unparsableOrUnreachableStreamShowsTheItemOnly() throws Exception {
        Activity activity = start74();
        // A page with no comma-separated fields yields no status block, but the item's title and
        // description still show.
        statusPage = "<html><body>Server busy</body></html>";
        Dialog dialog = info(activity, 1);
        assertEquals("Example Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio station", text(dialog, R.id.description_text));

        // With the server gone the request fails to connect, and the dialog shows the same
        // item-only fallback.
        server.stop(0);
        server = null;
        dialog = info(activity, 1);
        assertEquals("Example Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheRunningLoad() throws Exception {
        Activity activity = start74();
        // Set before the pick so the handler blocks after counting down requested, keeping the
        // load in progress while the test cancels.
        hold = new CountDownLatch(1);
        pick(activity, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The background step runs on its own thread because it blocks on hold, and the test
        // thread must stay free to cancel.
        Thread worker = new Thread(tasks.remove(0));
        worker.start();
        // Returning true means the request reached the server, so the cancel below lands while the
        // load is running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        progress.cancel();
        shadowOf(getMainLooper()).idle();
        // Released only after the cancel has been processed, so the load finishes after
        // cancellation and must not show the info dialog.
        hold.countDown();
        worker.join(10000);
        // Delivers anything the finished load posted; neither dialog may exist afterwards.
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertEquals(null, shadowOf(activity).getDialogById(3));
        assertEquals(null, shadowOf(activity).getDialogById(2));
    }

    /**
     * Rotated while an asset's info loads: the recreated screen restores the progress dialog,
     * which loads the info again before the manager has answered with the saved list.
     */
    @Test
    public void recreatedWhileAssetInfoLoadsLoadsItAgain() throws Exception {
        // Created before the activity is built; deliver is called only after each setup.
        Host host = new Host();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio626974/playlist_2", "Tones");
        builder.expand(new String[]{"track3.wav"}, new String[]{"Track Three"}, new String[]{"A short high tone"}, new String[]{"asset"});
        new Playlist.PlaylistLoader(builder.build()).write(host.app, "Audio626974_playlist.json");
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "High");
        ActivityController<Audio626974> controller = Robolectric.buildActivity(Audio626974.class).setup();
        host.deliver();
        pick(controller.get(), 0);
        // Drops the first screen's queued load so that the only remaining task is the one queued
        // by the restored progress dialog.
        tasks.clear();
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // Robolectric keeps its own dialogs, so the showing progress dialog is saved as Android saves it.
        Bundle dialogs = new Bundle();
        // Same keys and layout Activity uses for managed dialogs, with dialog 3 listed as showing
        // and an empty state bundle.
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        Robolectric.buildActivity(Audio626974.class).setup(state);
        host.deliver();
        // Exactly one task is queued here, the reload started by the restored dialog; the title
        // comes from the asset tag via the transform.
        tasks.remove(0).run();
        shadowOf(getMainLooper()).idle();
        assertEquals("High", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    // --- helpers

    private Activity start(Class<? extends Activity> cls) {
        Host host = new Host();
        // Launched with a launcher intent, as from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, cls);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        host.deliver();
        return activity;
    }

    /** Audio626974 with a fresh saved list: row 0 a file, row 1 a live stream on this test's server. */
    private Activity start74() throws Exception {
        // Port 0 asks for any free port; the real one is read back for the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream item points at /stream but only /7.html is served, so the info load reads the
        // status page from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            requested.countDown();
            try {
                if (hold != null) {
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            reply(exchange, statusPage);
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "song.mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio626974/playlist_2", "Radio");
        builder.ownerClassName = Audio626974.class.getName();
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        // Parallel arrays by row: paths, titles, descriptions and types, so row 0 is the file and
        // row 1 the stream.
        builder.expand(new String[]{file.getPath(), base + "/stream"}, new String[]{"Song file", "Example Radio"},
                new String[]{"A file", "A live radio station"}, new String[]{"file", "stream"});
        // Written where the started screen reads its saved list, replacing any list from an
        // earlier test.
        new Playlist.PlaylistLoader(builder.build()).write(app, "Audio626974_playlist.json");
        return start(Audio626974.class);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The length is sent up front, and close ends the exchange so the client's read can
        // finish.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void pick(Activity activity, int row) {
        // The row index travels as the item id, and group 6 selects the track info action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        // The activity must report the item as handled; a false return means the group or id was
        // not recognised.
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Track info for a row: the load runs to its end and the latest dialog is returned. Robolectric
     * prepares a managed dialog only when it creates it (a device prepares it on every show), so
     * the info dialog of an earlier request is forgotten first.
     */
    private Dialog info(Activity activity, int row) {
        activity.removeDialog(2);
        pick(activity, row);
        // Loops until empty rather than over a snapshot, so a step queued while another runs is
        // also run.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        // Runs the results posted to the main looper, which close the progress dialog and show the
        // info dialog.
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a shown view in the dialog, or null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        // Fails if the latest dialog is not showing, such as after a failed load.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
