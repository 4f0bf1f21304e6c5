/*
 * Exercises the audio cache end to end under Robolectric. An in-process HTTP server on a free
 * local port serves a fixed body and records every request, while a local receiver collects the
 * cache's result broadcasts. Each test drives AudioCacheService through explicit intents, direct
 * calls or the activity's context menu, lets Host settle the app, then checks entries, files on
 * disk, saved cache files and broadcasts. A latch can hold the server's answers so that a download
 * is still running when the test acts on it.
 */
package com.garvevik.laughing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache's jobs, through AudioCacheService's intents and methods and through Audio71101's
 * context menu, with downloads from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the action, extra and broadcast names built below.
     */
    private static final String X = "com.garvevik.laughing.";
    /**
     * The body every found path returns; tests compare downloaded files against it byte for byte.
     */
    private static final byte[] BODY = "ID3 not really a sound".getBytes();

    private HttpServer server;
    /** Path and Accept header of each request the server got. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** When set, the server holds its answer until the latch opens. */
    private volatile CountDownLatch gate;
    /**
     * Every broadcast the receiver got, in arrival order; heard(name) searches it, and tests clear
     * it to look only at later ones.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            try {
                if (gate != null) {
                    gate.await();
                }
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Paths starting with /missing get a 404 with no body, since a length of -1 tells
            // HttpServer to send none.
            boolean missing = path.startsWith("/missing");
            // Paths ending in .html are served as HTML, which
            // failedDownloadsGiveErrorAndOfflineQueuesNothing expects to end as a failed download.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : BODY.length);
            if (!missing) {
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An intent filter matches only if it lists every category the intent carries, so this
        // lets broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.finish();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The last AudioCache broadcast with the given name, or null. */
    private Intent heard(String name) {
        Intent last = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + name)) {
                last = intent;
            }
        }
        return last;
    }

    private void send(String action, String extra, String value) {
        // The intent is explicit for AudioCacheService and carries one string extra; settle then
        // delivers it and runs the work it starts before the caller asserts.
        Intent intent = new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra(X + "extra." + extra, value));
        host.settle();
    }

    private AudioCacheService cache() {
        // Host creates this service when it is built, so this is non-null before start and null
        // after finish.
        return host.service(AudioCacheService.class);
    }

    private static RoboMenuItem menu(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    private void writePlaylist(String... uris) throws Exception {
        // Every URI fills three of the track fields, and "REMOTE" fills the fourth; tests call
        // this before host.start.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio71101/playlist_0", "Sounds");
        String[] remote = new String[uris.length];
        Arrays.fill(remote, "REMOTE");
        builder.addTracks(uris, uris, uris, remote);
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio71101_playlist.json");
    }

    @Test
    public void downloadLandsInTheCacheAndIsSaved() throws Exception {
        host.start();
        String uri = url("a.mp3");
        send("DOWNLOAD", "FROM_URI", uri);

        // The file must sit inside the cache directory, hold exactly the served bytes, and be
        // named in the DOWNLOADED broadcast.
        String path = cache().getItemPath(uri);
        assertTrue(path, path.startsWith(cache().getCacheDirectory() + "/"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getCacheItem(uri).status);
        assertEquals(path, heard("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        // Reading the saved cache file back shows the download was written to disk, not only held
        // in memory.
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, AudioCacheLoader.read(host.app, "audio_cache.dat").getItemStatus(uri));
        assertEquals(List.of("/a.mp3 audio/*"), requests);

        // Asked again, the cached file is handed back without a request; a later download still
        // ends with the notification gone and the cache saved.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(1, requests.size());
        // Moves the main looper's clock on by a second, which runs anything posted with a delay
        // before the next download starts.
        host.pass(1000);
        send("DOWNLOAD", "FROM_URI", url("b.mp3"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, AudioCacheLoader.read(host.app, "audio_cache.dat").getItemStatus(url("b.mp3")));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsGiveErrorAndOfflineQueuesNothing() {
        host.start();
        // A 404 and an HTML answer must end the same way: ERROR status, an ERROR broadcast and no
        // file left behind.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            // Cleared on each round so that the ERROR found belongs to this name.
            heard.clear();
            send("DOWNLOAD", "FROM_URI", url(name));
            assertEquals(name, CacheItem.ItemStatus.ERROR, cache().getCacheItem(url(name)).status);
            assertNotNull(name, heard("ERROR"));
            assertFalse(name, new File(cache().getItemPath(url(name))).exists());
        }

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, download refuses at once: it returns false, starts no service, marks nothing
        // cached and makes no request beyond the two above.
        assertFalse(cache().download(url("b.mp3")));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(cache().isItemCached(url("b.mp3")));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        assertEquals(2, requests.size());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() {
        host.start();
        String uri = url("a.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        String path = cache().getItemPath(uri);

        send("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        // Deleting resets the entry to READY and clears its manual flag.
        assertEquals(CacheItem.ItemStatus.READY, cache().getCacheItem(uri).status);
        assertFalse(cache().getCacheItem(uri).manuallyCached);
        assertEquals(path, heard("DELETED").getStringExtra(X + "extra.TO_PATH"));

        // A delete whose result comes after the service is destroyed is still reported.
        send("DOWNLOAD", "FROM_URI", uri);
        heard.clear();
        assertTrue(cache().delete(uri));
        // The controller is taken out of Host's map before it is destroyed, so neither settle nor
        // finish touches that instance again.
        host.services.remove(AudioCacheService.class).destroy();
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(path, heard("DELETED").getStringExtra(X + "extra.TO_PATH"));
    }

    @Test
    public void saveThenLoadBringsTheEntriesBack() {
        host.start();
        String uri = url("a.mp3");
        // Sets the manual flag and a paused entry with progress 40; both must survive the round
        // trip through the file.
        cache().setItemFlag(uri, true);
        cache().setItemProgressAndStatus(uri, 40, CacheItem.ItemStatus.PAUSED);
        send("SAVE_CACHE", "FILENAME", "");
        host.finish();

        // A new run: nothing in memory until the file is loaded.
        host = new Host();
        // The new Host has unregistered the cache, so these values can only come from the file
        // that LOAD_CACHE reads.
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        CacheItem loaded = AudioCacheService.getCache("audio_cache.dat").getItem(uri);
        assertEquals(CacheItem.ItemStatus.PAUSED, loaded.status);
        assertEquals(40, loaded.progress);
        assertTrue(loaded.manuallyCached);
        host.start();
        assertEquals(CacheItem.ItemStatus.PAUSED, cache().getCacheItem(uri).status);
    }

    @Test
    public void loadOfMissingOrBrokenFileGivesError() throws Exception {
        send("LOAD_CACHE", "FILENAME", "none.dat");
        assertNotNull(heard("ERROR"));
        heard.clear();
        // Writes a file the loader must reject; an ERROR follows, and no cache is registered under
        // its name.
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("broken.dat"))) {
            out.write(new byte[] {0, 0, 0, 1, 0, 1, 'a', 0, 0, 0, 2, 'N', 'O'});
        }
        send("LOAD_CACHE", "FILENAME", "broken.dat");
        assertNotNull(heard("ERROR"));
        assertNull(AudioCacheService.getCache("broken.dat"));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 1; the listener records each deleted key together with its success flag.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
        File first = new File(map.buildPath(url("a.mp3")));
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile());
        map.setPath(url("a.mp3"), first.getPath());

        // A second key pushes the map past its capacity, so the oldest entry goes: its file is
        // deleted, it is no longer cached, and the listener hears it once with true.
        map.setStatus(url("b.mp3"), CacheItem.ItemStatus.QUEUED);
        assertFalse(first.exists());
        assertFalse(map.isCached(url("a.mp3")));
        assertEquals(List.of(url("a.mp3") + " true"), deleted);
    }

    @Test
    public void activityMergesItsOwnCacheFileIntoTheSharedOne() throws Exception {
        // The shared file holds a READY entry, and the activity's own file holds a flagged
        // DOWNLOADED one.
        AudioCacheMap shared = new AudioCacheMap(8, null);
        shared.setStatus(url("a.mp3"), CacheItem.ItemStatus.READY);
        AudioCacheSaver.write(host.app, "audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setFlag(url("b.mp3"), true);
        own.setStatus(url("b.mp3"), CacheItem.ItemStatus.DOWNLOADED);
        AudioCacheSaver.write(host.app, "Audio71101_cache.dat", own);

        // After start, both entries live in the shared map the service uses; the activity's own
        // file is unregistered, deleted and marked not found.
        host.start();
        assertEquals(CacheItem.ItemStatus.READY, cache().getCacheItem(url("a.mp3")).status);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getCacheItem(url("b.mp3")).status);
        assertTrue(cache().getCacheItem(url("b.mp3")).manuallyCached);
        assertSame(cache().cacheMap, AudioCacheService.getCache("audio_cache.dat"));
        assertNull(AudioCacheService.getCache("Audio71101_cache.dat"));
        assertFalse(host.app.getFileStreamPath("Audio71101_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio71101_cache.dat"));
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsWrittenIntoThatFile() throws Exception {
        String uri = url("a.mp3");
        // Makes other.dat the current cache before any activity exists, then queues a download
        // against it.
        cache().openCache("other.dat", false);
        assertTrue(cache().download(uri));
        // Binding switches the service to audio_cache.dat before the download has run.
        host.start();
        assertEquals("audio_cache.dat", cache().currentFilename);
        // Switching also clears the old map's statusListener.
        assertNull(AudioCacheService.getCache("other.dat").statusListener);

        // Yet the download lands in other.dat: its saved copy shows DOWNLOADED with the manual
        // flag, the file holds the served bytes, the broadcast names that path, and the current
        // cache knows nothing of it.
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, other.getItemStatus(uri));
        assertTrue(other.getItem(uri).manuallyCached);
        String path = other.getPath(uri);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, heard("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(cache().isItemCached(uri));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void bindingSyncsTheEntriesWithTheirFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Offline the list is built at once, so the sync pass finds it when the cache binds.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheMap map = new AudioCacheMap(8, null);
        // chuckle.wav has a real file, while giggle.wav has only a path with nothing behind it,
        // though both are marked DOWNLOADED.
        File kept = new File(map.buildPath("chuckle.wav"));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        map.setPath("chuckle.wav", kept.getPath());
        map.setStatus("chuckle.wav", CacheItem.ItemStatus.DOWNLOADED);
        map.setPath("giggle.wav", map.buildPath("giggle.wav"));
        map.setStatus("giggle.wav", CacheItem.ItemStatus.DOWNLOADED);
        // Registered under the shared name, so the service works on this very map once it binds.
        AudioCacheService.registerCache("audio_cache.dat", map);

        host.start();
        // Binding keeps the entry whose file exists, now flagged manual, and resets the entry
        // whose file is gone to NONE.
        assertTrue(map.getItem("chuckle.wav").manuallyCached);
        assertEquals(CacheItem.ItemStatus.NONE, map.getItemStatus("giggle.wav"));
    }

    @Test
    public void menuDownloadsPlaysAndDeletes() throws Exception {
        // Two tracks; each menu item below is chosen by its group id and track position.
        writePlaylist(url("a.mp3"), url("b.mp3"));
        Audio71101 activity = host.start();

        // This item must leave track 0's file on disk and its entry DOWNLOADED.
        activity.onContextItemSelected(menu(12, 0));
        host.settle();
        String path = cache().getItemPath(url("a.mp3"));
        assertTrue(new File(path).exists());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getCacheItem(url("a.mp3")).status);

        // This item downloads track 1 and starts it playing in AudioService, which settle created
        // when the app started it.
        activity.onContextItemSelected(menu(11, 1));
        host.settle();
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getCacheItem(url("b.mp3")).status);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(url("b.mp3"), player.getCurrentItem().uri);

        // This item deletes track 0's file and resets its entry to READY.
        activity.onContextItemSelected(menu(19, 0));
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.ItemStatus.READY, cache().getCacheItem(url("a.mp3")).status);
    }

    @Test
    public void menuCancelsARunningDownload() throws Exception {
        writePlaylist(url("a.mp3"));
        Audio71101 activity = host.start();
        // The server now holds every answer until the latch opens.
        gate = new CountDownLatch(1);
        activity.onContextItemSelected(menu(12, 0));
        // The download is handed to the downloader, which waits for the server's answer.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        host.services.put(FileDownloader.class, downloader);
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);

        // With the download still held, this item must send a CANCEL intent to FileDownloader,
        // which is delivered next with its own start id.
        activity.onContextItemSelected(menu(13, 0));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(X + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 2);
        gate.countDown();
        host.settle();

        // A cancelled download leaves CANCELLED status, no file and no DOWNLOADED broadcast.
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache().getCacheItem(url("a.mp3")).status);
        assertFalse(new File(cache().getItemPath(url("a.mp3"))).exists());
        assertNull(heard("DOWNLOADED"));
    }
}
