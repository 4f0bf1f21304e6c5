/*
 * Robolectric tests of the track info dialogs for bundled sounds and live streams. Tags come from
 * ShadowMediaMetadataRetriever under a key made from the asset's offset. Stream status comes from
 * a local HttpServer that answers with a comma-separated line inside HTML, and row() reads what
 * the latest dialog shows. ManagedDialogs gives the activity the framework's own managed dialogs,
 * and several tests swap the AsyncTask executor to hold, drop or run the loader's work at a chosen
 * time.
 */
package com.garvevik.laughing;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info flow: a row's "track info" item (context group 6) shows the progress dialog,
 * whose loader reads the sound's tags or the live stream's status, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * The system's managed dialogs. Robolectric's own prepare a dialog only when it is created,
     * leave it showing on removeDialog and don't keep it across a recreation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's real code past the shadow, so the framework's handling
            // applies: onCreateDialog once, onPrepareDialog on each show, and dialogs kept across
            // a recreation.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // The real removeDialog dismisses the dialog and forgets it, so the next showDialog
            // creates a fresh one.
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * The expected multi-line texts below are joined with the platform separator.
     */
    private static final String NL = System.lineSeparator();

    private final Host host = new Host();
    /**
     * Set only by startWithStreams, and end() stops it only then.
     */
    private HttpServer server;

    @Before
    public void tags() throws Exception {
        // The loader hands the retriever the asset's descriptor; the host tells assets apart by
        // their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        // The descriptor is opened only to read the offset and is closed at once.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("giggle.wav")) {
            offset = afd.getStartOffset();
        }
        // Only giggle.wav, on row 0, gets tags; chuckle.wav has none, which the second half of
        // assetRowShowsProgressThenTagsAndDescription relies on.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_TITLE, "Big Giggle");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_ARTIST, "The Laughers");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_YEAR, "2001");
    }

    @After
    public void end() {
        host.finish();
        if (server != null) {
            server.stop(0);
        }
    }

    private static void select(Audio71101 activity, int index) {
        // The item id is the row index and group 6 is the track info entry, as the real menu sends
        // them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** The text of a row of the latest dialog, or null when the row is hidden. */
    private static String row(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility other than VISIBLE, gone or invisible, reads as null.
        return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
    }

    @Test
    public void assetRowShowsProgressThenTagsAndDescription() {
        Audio71101 activity = host.start();
        select(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is up before the loader has run.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        // After the load, the progress dialog closes and the info dialog is the latest.
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Big Giggle", row(R.id.title_text));
        assertEquals("The Laughers", row(R.id.artist_text));
        assertNull(row(R.id.album_text));
        assertEquals("2001", row(R.id.year_text));
        assertNull(row(R.id.shoutcast_text));
        assertEquals("A short high giggle.", row(R.id.description_text));

        // A sound without tags keeps its own title, and no tag row shows.
        select(activity, 1);
        host.settle();
        // With no title tag, the row shows the sound's own title.
        assertEquals("Chuckle", row(R.id.title_text));
        assertNull(row(R.id.artist_text));
        assertNull(row(R.id.year_text));
        assertEquals("A warm chuckle.", row(R.id.description_text));
    }

    /** Starts the app on a playlist file of live streams at a status server on 127.0.0.1. */
    private Audio71101 startWithStreams() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status page is the stream uri plus "7.html": item "/" asks for "/7.html" and
            // item "/off" for "/off/7.html". As the expected texts read the fields, they are
            // listeners, online flag, peak, max, one not shown, bitrate and the song, which may
            // hold commas.
            String body = ("/7.html".equals(path) ? "12,1,30,100,25,128,Artist - Song, with comma"
                : "/off/7.html".equals(path) ? "0,0,3,50,2,64,"
                : "/bad/7.html".equals(path) ? "not a status line" : null);
            if (body == null) {
                // Any other path, such as "/gone/7.html", gets a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else {
                byte[] page = ("<html><body>" + body + "</body></html>").getBytes(UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
            // Closing in both branches ends the exchange, so the client's read returns.
            exchange.close();
        });
        server.start();

        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio71101/playlist_0", "Radio");
        // Four live streams: online with a song, offline without one, missing, and unreadable.
        builder.items.add(new AudioItem(base + "/", "Radio One", "Talk all day.", AudioItem.TrackType.LIVE_STREAM));
        builder.items.add(new AudioItem(base + "/off", "Radio Two", "Mostly quiet.", AudioItem.TrackType.LIVE_STREAM));
        builder.items.add(new AudioItem(base + "/gone", "Radio Three", "Off the air.", AudioItem.TrackType.LIVE_STREAM));
        builder.items.add(new AudioItem(base + "/bad", "Radio Four", "Says nonsense.", AudioItem.TrackType.LIVE_STREAM));
        // Saved before start, so the app lists these streams instead of the sounds.
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio71101_playlist.json");
        return host.start();
    }

    @Test
    public void liveStreamShowsSongUnderTitleAndStatusLines() throws Exception {
        Audio71101 activity = startWithStreams();
        select(activity, 0);
        host.settle();
        // The song goes under the item title, after a blank line.
        assertEquals("Radio One" + NL + NL + "Artist - Song, with comma", row(R.id.title_text));
        // Online flag 1 gives "online"; 12 listeners of 100, peak 30 and bitrate 128 come from the
        // status line.
        assertEquals("Stream is online" + NL + "Listeners: 12 of 100" + NL + "Peak listeners: 30" + NL
            + "Max listeners: 100" + NL + "Bitrate: 128 kbps", row(R.id.shoutcast_text));
        assertNull(row(R.id.artist_text));
        assertEquals("Talk all day.", row(R.id.description_text));

        // An offline stream with no song: the item title alone.
        select(activity, 1);
        host.settle();
        // An empty song leaves the title alone, and flag 0 gives "offline".
        assertEquals("Radio Two", row(R.id.title_text));
        assertEquals("Stream is offline" + NL + "Listeners: 0 of 50" + NL + "Peak listeners: 3" + NL
            + "Max listeners: 50" + NL + "Bitrate: 64 kbps", row(R.id.shoutcast_text));
    }

    @Test
    public void unreadableStreamStatusShowsItemTitleAndDescription() throws Exception {
        Audio71101 activity = startWithStreams();
        String[][] expected = {{"Radio Three", "Off the air."}, {"Radio Four", "Says nonsense."}};
        for (int i = 0; i < 2; ++i) {
            // Rows 2 and 3: both a 404 and a line that does not parse hide the status row and fall
            // back to the item's own texts.
            select(activity, 2 + i);
            host.settle();
            assertEquals(expected[i][0], row(R.id.title_text));
            assertNull(row(R.id.shoutcast_text));
            assertEquals(expected[i][1], row(R.id.description_text));
        }
    }

    @Test
    public void cancellingProgressCancelsTheLoader() {
        Audio71101 activity = host.start();
        // The loader's work waits, as on a busy worker, while the user cancels.
        List<Runnable> work = new ArrayList<>();
        // Work is queued instead of run, so the dialog can be cancelled before the loader starts.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        select(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        // Running the queued work after the cancel must not bring up the info dialog.
        work.forEach(Runnable::run);
        host.settle();
        // The progress dialog is still the latest, so no info dialog was created.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void dialogStateSurvivesRecreation() {
        Audio71101 activity = host.start();
        select(activity, 0);
        host.settle();
        // Recreation replaces the activity; host.activity follows, so later calls reach the new
        // one.
        host.controller.recreate();
        host.activity = host.controller.get();
        host.settle();
        // The managed dialogs restore the info dialog together with its texts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Big Giggle", row(R.id.title_text));
        assertEquals("The Laughers", row(R.id.artist_text));

        // Recreated while loading, the new activity loads again and shows the info.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal from OK finish before the next pick.
        host.settle();
        // Tasks are dropped here, so the first activity's load for row 1 never runs and only its
        // progress dialog exists when it is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        select(host.activity, 1);
        // From here on tasks run at once, so the recreated activity's new load finishes within
        // settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.controller.recreate();
        host.activity = host.controller.get();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Chuckle", row(R.id.title_text));
    }
}
