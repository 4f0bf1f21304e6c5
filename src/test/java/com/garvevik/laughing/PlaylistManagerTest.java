/*
 * Robolectric tests of how the app chooses between the saved playlist file and the three built-in
 * sounds, and of how Audio71101_PlaylistManager reports its status and errors. Each test writes or
 * deletes FILE in private storage, starts the activity through host and compares host.rowTitles()
 * with the expected titles; finish() ends that Host after every test. The manager is driven by
 * explicit intents whose action is PREFIX plus "action." and a verb. It reports failures as local
 * broadcasts whose STATUS extra names the failed step.
 */
package com.garvevik.laughing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio71101_playlist.json";
    /**
     * Actions and broadcasts start with this prefix, but the FILENAME and STATUS extras use one
     * without "Audio71101.", so those are spelled out in full below.
     */
    private static final String PREFIX = "com.garvevik.laughing.Audio71101.PlaylistManager.";
    private static final List<String> SOUNDS = Arrays.asList("Giggle", "Chuckle", "Roar");

    /**
     * Not final: the loop in oldFutureOrUnreadableFileLeadsToAnExpansion replaces it for each
     * case.
     */
    private Host host = new Host();

    @After
    public void finish() {
        host.finish();
    }

    /**
     * Writes raw text, which lets a test plant a file that is not JSON; MODE_PRIVATE replaces
     * whatever the file held.
     */
    private void writePlaylist(String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * One ASSET item per title, all playing giggle.wav; "Mine", "Also mine" give two items, with a
     * comma only before the second. Titles are not escaped, so they must hold no quote or
     * backslash.
     */
    private void writePlaylist(long timestamp, String... titles) throws IOException {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append(items.length() > 0 ? "," : "").append("{\"uri\":\"giggle.wav\",\"title\":\"")
                .append(title).append("\",\"trackType\":\"ASSET\"}");
        }
        writePlaylist("{\"timestamp\":" + timestamp + ",\"id\":\"Audio71101/playlist_0\",\"name\":\"\","
            + "\"type\":\"MANUAL\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[" + items + "]}");
    }

    private Intent managerIntent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio71101_PlaylistManager.class);
    }

    @Test
    public void firstStartExpandsFromTheArraysAndSavesTheFile() throws IOException {
        host.start();

        assertEquals(SOUNDS, host.rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio71101_PlaylistManager.readStatus(host.app));
        // The saved file is read back through Playlist.PlaylistFile and must hold all three
        // sounds.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        assertEquals(3, new Playlist(file, host.app, (byte) 0).size());
    }

    @Test
    public void freshFileIsWhatTheListShows() throws IOException {
        // A timestamp of now counts as fresh, so the file's titles are shown instead of the
        // sounds.
        writePlaylist(System.currentTimeMillis(), "Mine", "Also mine");
        host.start();

        assertEquals(Arrays.asList("Mine", "Also mine"), host.rowTitles());
    }

    @Test
    public void oldFutureOrUnreadableFileLeadsToAnExpansion() throws IOException {
        long day = 86400000L;
        // Three cases: two days old, one day ahead, and -1, which writes text that is no playlist;
        // each must be ignored in favour of the arrays.
        for (long timestamp : new long[] {System.currentTimeMillis() - 2 * day, System.currentTimeMillis() + day, -1}) {
            if (timestamp == -1) {
                writePlaylist("not a playlist");
            }
            else {
                writePlaylist(timestamp, "Mine");
            }
            host.start();
            assertEquals(SOUNDS, host.rowTitles());
            // A new Host for each case, so each start reads the file anew.
            host.finish();
            host = new Host();
        }
    }

    @Test
    public void refreshExpandsAgainWithTheAnimationUntilDone() throws IOException {
        writePlaylist(System.currentTimeMillis(), "Mine");
        Audio71101 activity = host.start();
        // Looked up before the click, so the same item is checked both while refreshing and
        // afterwards.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // The progress bar stays until the expansion is over and is then removed.
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(SOUNDS, host.rowTitles());

        // An expansion error stops the animation too.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // A hand-made broadcast, built like the manager's with the default category and a STATUS
        // extra, must end the animation too.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.garvevik.laughing.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        // Local broadcasts arrive through the main looper, so it is run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
    }

    @Test
    public void stopSavesAndRestartReloadsTheFile() throws IOException {
        host.start();
        File file = host.app.getFileStreamPath(FILE);
        // Deleted after start, so that only the stop can bring the file back.
        assertTrue(file.delete());
        host.controller.pause().stop();
        host.settle();
        assertTrue(file.exists());

        writePlaylist(System.currentTimeMillis(), "Mine");
        // Restarting reads the file written while the activity was stopped, so only its single
        // title shows.
        host.controller.restart();
        host.settle();
        assertEquals(Arrays.asList("Mine"), host.rowTitles());
    }

    @Test
    public void offlineListIsBuiltFromTheArraysWithoutRefresh() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the list still comes from the arrays, but there is no refresh
        // item and nothing is saved.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Audio71101 activity = host.start();

        assertEquals(SOUNDS, host.rowTitles());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelMarksTheLoadAndTheExpansionCancelled() {
        // The service is created but never started, so the test calls onStartCommand itself, with
        // start ids 1, 2 and 3 in a fixed order.
        ServiceController<Audio71101_PlaylistManager> manager = Robolectric.buildService(Audio71101_PlaylistManager.class).create();
        // A CANCEL sent before LOAD makes that load end as CANCELLED_LOADING and leaves the
        // manager idle.
        manager.get().onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.get().onStartCommand(Audio71101_PlaylistManager.createLoadIntent(host.app, FILE), 0, 2);
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio71101_PlaylistManager.readStatus(host.app));
        assertFalse(Audio71101_PlaylistManager.isLoadingOrExpanding(host.app));

        // Expansion works on the current playlist, so one is set first; the earlier CANCEL is
        // expected to cancel this expansion as well.
        Audio71101_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        manager.get().onStartCommand(managerIntent("EXPAND"), 0, 3);
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio71101_PlaylistManager.readStatus(host.app));
        manager.destroy();
    }

    @Test
    public void managerErrorsAreBroadcastWithTheirStatus() {
        // Filled in arrival order, which must follow the order in which the three services are
        // started.
        final List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.garvevik.laughing.PlaylistManager.extra.STATUS"));
            }
        }, filter);

        // An empty file name must make the load fail.
        host.app.startService(managerIntent("LOAD").putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME", ""));
        host.app.startService(managerIntent("EXPAND"));
        host.app.startService(managerIntent("SAVE").putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME", FILE));
        host.settle();

        assertEquals(Arrays.asList("ERROR_LOADING", "ERROR_EXPANDING", "ERROR_SAVING"), statuses);
    }
}
