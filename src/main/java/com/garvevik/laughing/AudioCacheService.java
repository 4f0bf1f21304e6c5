/*
 * Runs as an Android service that owns the live map of cached audio items for the current cache
 * file. It drives separate services that download files, load and save cache files, and update
 * other cache files, and it turns their local broadcasts into its own AudioCache broadcasts. A
 * static registry keyed by cache filename lets maps outlive a service instance, and openCache or a
 * merge-and-delete load can swap a registered map in. A download goes from startDownload, which
 * marks the item QUEUED, stamps it with currentFilename and goes foreground, through
 * FileDownloaderReceiver or AudioCacheUpdaterReceiver; when the last tracked download ends, they
 * save if anything changed and drop the notification. A repeat save or load request for the
 * filename already pending is dropped, and onCreate must run before anything broadcasts because it
 * sets localBroadcastManager.
 */
package com.garvevik.laughing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController by passing each query and setter through to cacheMap; once
 * onDestroy clears that field they return empty values or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Optional second receiver of status changes; statusListener forwards to it only when it is
     * non-null, and only after its own broadcast.
     */
    private AudioCacheController.StatusListener controllerListener;
    /**
     * Cache filename whose save was started and has had no reply yet; startSave refuses a second
     * save of this same name, and every saver reply for it resets it to empty.
     */
    private String pendingSaveFilename;
    /**
     * Cache filename whose load was started and has had no reply yet; a merge-and-delete LOADED
     * leaves it set, while a normal LOADED, CANCELLED or non-merge error clears it.
     */
    private String pendingLoadFilename;
    /**
     * URIs of downloads this service is waiting on; it is null rather than empty when nothing is
     * tracked, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads still holding the foreground notification: one is added per
     * startDownloadForeground call, one is taken off per tracked end, and the value is clamped at
     * zero.
     */
    private int activeDownloadCount;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Recorded when a save is started, and copied into lastSaveTime only when that save's SAVED
     * reply arrives.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the live map belongs to. It is empty until openCache sets it, and
     * each download carries it so that replies can be matched back to it.
     */
    String currentFilename = "";
    /**
     * Load waiting for the running save to finish; each saver reply starts it if it is non-empty
     * and then empties it.
     */
    private String queuedLoadFilename = "";

    /**
     * Static, so that maps survive across service instances and can be fetched by name with
     * getCache; created lazily by registerCache, and null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set in onCreate, and every broadcast of this service goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handed to each map this service adopts; it turns a map's per-file delete outcome into a
     * DELETED broadcast or into an ERROR broadcast carrying the formatted message.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            }
            else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * deleteCallback is declared above this field, so it is already set when this initializer
     * runs; onCreate replaces this map only if it is null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached as the map's status listener, so every item status change passes through here.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.ItemStatus status) {
            // Stamping the change time makes hasPendingChanges true, so the next saveIfChanged
            // writes the file.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garvevik.laughing.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvevik.laughing.extra.STATUS", status.name());
            intent.putExtra("com.garvevik.laughing.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (controllerListener != null)
            {
                controllerListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Each call counts one more active download and reposts the same notification id, so several
     * downloads share a single foreground notification.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores the map under the filename, or removes the entry when the map is null. A null or
     * empty filename is ignored, which keeps null keys out of the ConcurrentHashMap.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cacheMap != null)
                    cacheRegistry.put(filename, cacheMap);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, under the key "notfound_" plus the filename in the
     * private preferences, and returns false for an empty name. The filename must not be null,
     * because length() is called on it.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notfound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                notfound = prefs.getBoolean(key, false);
            }
        }
        return notfound;
    }

    /**
     * Registers the map under the filename and then starts AudioCacheSaver with only that name. A
     * second request for the name already pending is dropped rather than queued: two SAVE_CACHE
     * commands for "a" start one save.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.garvevik.laughing.extra.FILENAME", filename);
            pendingSaveFilename = filename;
            // Recorded before the saver starts, so a change that arrives while it runs is later
            // than this time and stays pending.
            saveStartTime = System.currentTimeMillis();
            // From Android O onward, a service started this way has to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before any map has
     * been registered at all.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Persists the not-found flag with apply, which writes in the background; it is read back by
     * isMarkedNotFound.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    String key = "notfound_" + filename;
                    edit.putBoolean(key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Saves the current file's map only when a change is newer than the last confirmed save start;
     * while currentFilename is empty, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Tells listeners that a requested URI already has its file on disk at the given path, so no
     * download was started.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.laughing.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.laughing.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.laughing.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * lastChangeTime is set on every status change and on each load. lastSaveTime is set only when
     * a matching SAVED arrives, so a cancelled or failed save leaves changes pending. Because
     * lastSaveTime is the time the save started, a change made while the save was running stays
     * pending. For example, a save starts at 1000, a change lands at 1500, and the confirmation
     * comes at 2000: 1500 > 1000 is true.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built lazily once and reused, so each progress update changes this same builder; the
     * "audio_cache" channel it names is the one onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the text after the last separator: "a/b/c.mp3" gives "c.mp3", and "x\\y.mp3" gives
     * "y.mp3". A backslash is looked for only when there is no forward slash, and null gives "".
     */
    static String getFileNameOnly(String path) {
        if (path == null) {
            return "";
        } else {
            int slashPos = path.lastIndexOf('/');
            if (slashPos < 0)
                slashPos = path.lastIndexOf('\\');
            if (slashPos >= 0) {
                return path.substring(slashPos + 1);
            } else {
                return path;
            }
        }
    }

    /**
     * ArraySet keeps each URI once; the set is created on first use.
     */
    private void trackDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is set first because every later step, including the map's status
     * callbacks, may broadcast through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; below that, the builder's channel id is
        // not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that was already set, and replaces only a missing map or the shared EMPTY
        // instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attaching the listener here routes every status change of the live map into
        // statusListener.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance, guarded by its null field, and
        // onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.laughing.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.laughing.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.laughing.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.laughing.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.laughing.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.laughing.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.laughing.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.laughing.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the pending save name lets the first save of any file start.
                pendingSaveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.laughing.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.laughing.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.laughing.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.laughing.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resetting the pending load name lets the first load of any file start.
                pendingLoadFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.laughing.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.laughing.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.laughing.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no reply lands during teardown. The pending save name is
     * cleared before saveIfChanged, so a save of the same file already under way cannot block this
     * last one, and that call needs cacheMap, so it runs before the map is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in cacheRegistry, so detaching it keeps it from calling back into
            // this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the action string; the intent and its action must be non-null.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.garvevik.laughing.AudioCache.action.START")) {
            // NO-OP
        } else if (action.equals("com.garvevik.laughing.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
            // With no filename extra, the command acts on currentFilename.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, a save runs only when hasPendingChanges is true; without
            // it, the save is forced.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.laughing.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                save(filename);
            }
        } else if (action.equals("com.garvevik.laughing.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // An empty name here, because neither the extra nor currentFilename is set, makes
            // startLoad do nothing.
            startLoad(filename);
        } else if (action.equals("com.garvevik.laughing.AudioCache.action.SET_ITEM")) {
            // NO-OP
        } else if (action.equals("com.garvevik.laughing.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvevik.laughing.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.garvevik.laughing.extra.AUTOPLAY", false);
            // The caller's PendingIntent is passed on to the downloader and is fired when the
            // download finishes.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garvevik.laughing.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.garvevik.laughing.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles every FileDownloader broadcast. Each action is tested with its own if, and a
     * download is acted on only when it belongs to the current file or its URI is already in the
     * live map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 'current' means the download belongs to the cache file in use.
            // Downloads for any other cache file are handed to the cache updater.
            String filename = intent.getStringExtra("com.garvevik.laughing.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra is never current.
            final boolean current = filename != null && filename.equals(currentFilename);

            if ("com.garvevik.laughing.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (current || cacheMap.isCached(uri))) {
                    String path = intent.getStringExtra("com.garvevik.laughing.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
                    // Tracking here lets the end-of-download handling below find the URI.
                    trackDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.garvevik.laughing.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.garvevik.laughing.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.garvevik.laughing.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.garvevik.laughing.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.isCached(uri)) {
                        String path = intent.getStringExtra("com.garvevik.laughing.extra.TO_PATH");
                        // Sets the item's flag, which delete clears again once the file is
                        // removed.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.garvevik.laughing.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garvevik.laughing.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is skipped without affecting the
                                    // rest of the completion.
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Worked out before the URI is removed from the set, because after removal
                        // isPendingDownload would return false.
                        boolean tracking = current || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        // Only tracked downloads change the count. With two downloads started the
                        // count is 2, the first end brings it to 1, and the second reaches 0,
                        // which saves any changes and removes the notification.
                        if (tracking) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is passed to AudioCacheUpdater with the
                    // original extras plus filename, key and path. This also runs when the URI is
                    // in the live map and was just marked above.
                    if (!current) {
                        String path = intent.getStringExtra("com.garvevik.laughing.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.garvevik.laughing.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.garvevik.laughing.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.garvevik.laughing.extra.KEY", uri);
                            updateIntent.putExtra("com.garvevik.laughing.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Updates the shared notification with the file name alone as its text and the byte
            // counts as its progress bar; other cache files' downloads show here too if their URI
            // is in the live map.
            if ("com.garvevik.laughing.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (current || cacheMap.isCached(uri))) {
                    long progress = intent.getLongExtra("com.garvevik.laughing.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garvevik.laughing.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.garvevik.laughing.extra.TO_PATH");
                    String show = "";
                    if (path != null) {
                        show = getFileNameOnly(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(show)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the same id as startForeground replaces the content of the
                    // foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED and runs the same end-of-download bookkeeping as a
            // completion, but sends no broadcast of its own.
            if ("com.garvevik.laughing.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (current || cacheMap.isCached(uri))) {
                    cacheMap.setStatus(uri, CacheItem.ItemStatus.CANCELLED);
                    if (current || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and sends one ERROR broadcast. A downloader message travels in
            // the FILE extra; without one, broadcastError sends an empty FILE extra.
            if ("com.garvevik.laughing.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (current || cacheMap.isCached(uri))) {
                    cacheMap.setStatus(uri, CacheItem.ItemStatus.ERROR);
                    String message = intent.getStringExtra("com.garvevik.laughing.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garvevik.laughing.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.garvevik.laughing.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // A failed download ends just as a cancelled one does, freeing its share of
                    // the foreground count.
                    if (current || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores replies for any name other than pendingSaveFilename. Each of the three outcomes
     * clears it and then starts a queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.laughing.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Only a successful save clears pending changes, up to the time it started.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garvevik.laughing.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garvevik.laughing.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets the next save of the same file start.
                    pendingSaveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.garvevik.laughing.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.garvevik.laughing.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A normal LOADED for the current file adopts the loaded map; a
     * merge-and-delete LOADED for another file folds that file into the current one and then
     * removes it from storage, the registry and future loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.laughing.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean performedMerge = false;
                    // Merge-and-delete works only for a file other than currentFilename that
                    // already has a registered map; otherwise nothing happens and performedMerge
                    // stays false.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.laughing.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                performedMerge = true;
                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusListener = statusListener;
                                    // The loaded map gets mergeFrom with the live map, then
                                    // becomes the live map and is registered under
                                    // currentFilename; registerCache ignores this if
                                    // currentFilename is empty.
                                    if (cache != cacheMap && cacheMap != null)
                                        cache.mergeFrom(cacheMap);
                                    cacheMap = cache;
                                    registerCache(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is ignored.
                                        }
                                    }).execute(path);
                                }
                                // Marking the file lets isMarkedNotFound report it, and removing
                                // its registry entry drops the map that was just folded in.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        openCache(filename, true);
                        if (filename.equals(queuedLoadFilename))
                            queuedLoadFilename = "";
                        performedMerge = true;
                    }
                    // The merged result is newer than any saved file, so it is stamped as a change
                    // and will be saved; only a normal load clears the pending load name.
                    if (performedMerge) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        if (!mergeAndDelete)
                            pendingLoadFilename = "";
                    }
                }
            }
            // A cancel counts only for the load still pending.
            if ("com.garvevik.laughing.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
            }
            // Under merge-and-delete a missing file is only marked not found and sends no error;
            // otherwise it ends the pending load with an ERROR broadcast.
            if ("com.garvevik.laughing.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.laughing.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
            // Errors from a merge-and-delete load are dropped without a broadcast.
            if ("com.garvevik.laughing.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.laughing.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads of other cache files. A SAVED reply always
     * broadcasts DOWNLOADED, and any reply for a tracked URI ends that download's share of the
     * foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.laughing.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.laughing.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.laughing.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.garvevik.laughing.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garvevik.laughing.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // The tracking check happens before removal, as in the downloader receiver; an
                    // untracked key only broadcasts.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update leaves the item alone and only frees a tracked download.
            if ("com.garvevik.laughing.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.laughing.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed update leaves the item alone and only frees a tracked download, with no
            // ERROR broadcast.
            if ("com.garvevik.laughing.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.laughing.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Makes the file's map the live map, creating, registering and loading a new one when none is
     * registered yet. The previous live map keeps its listeners until closeCache detaches them.
     */
    final void openCache(String filename, boolean justDownloaded) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cacheMap);
            // The loader replies later, after currentFilename is set below, so its LOADED matches
            // the current file, and openCache then runs again and takes the adopt branch.
            startLoad(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;
            if (justDownloaded && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Detaches the file's map from this service, as onDestroy does, so it no longer calls back.
     */
    final void closeCache(String filename) {
        AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
    }

    /**
     * Starts AudioCacheLoader as a plain service; a repeat request for the name already pending is
     * dropped. A load for the queued name clears the queue, so it is not run twice.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvevik.laughing.extra.FILENAME", filename);
            pendingLoadFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.laughing.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.laughing.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast carrying an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.laughing.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.laughing.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the text in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.laughing.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.laughing.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvevik.laughing.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.laughing.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.laughing.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.laughing.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.laughing.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.laughing.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.laughing.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.laughing.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.laughing.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the controller methods below return "", false or CacheItem.empty(), or do nothing,
     * while cacheMap is null after onDestroy.
     */
    @Override
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public boolean isItemCached(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    @Override
    public boolean hasItemFile(String uri) {
        return cacheMap != null ? cacheMap.hasFile(uri) : false;
    }

    @Override
    public String getItemPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    @Override
    public String getItemFileName(String uri) {
        return cacheMap != null ? cacheMap.getFileName(uri) : "";
    }

    @Override
    public void setItemFlag(String uri, boolean value) {
        if (cacheMap != null)
            cacheMap.setFlag(uri, value);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.ItemStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public void setItemProgressAndStatus(String uri, int progress, CacheItem.ItemStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(uri, progress, status);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    /**
     * Returns true once the network is up and the map has a file for the URI, whatever the path
     * checks below find. The network check means that with no network nothing is deleted and false
     * is returned.
     */
    @Override
    public boolean delete(final String uri) {
        boolean queued = false;
        if (cacheMap != null && uri != null && uri.length() > 0 &&
                NetworkChecker.isNetworkAvailable() && cacheMap.hasFile(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in FileDeleteTask; the item is reset and DELETED is broadcast
                    // only when the task reports success.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // This runs later and uses whichever map is current at that point,
                                // through the accessors, as onDestroy may have dropped the map.
                                setItemFlag(uri, false);
                                setItemStatus(uri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the item is reset right away and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.ItemStatus.READY);
                }
            }
            queued = true;
        }
        return queued;
    }

    /**
     * Saves the live map under the given name through the same duplicate check as every other
     * save.
     */
    final void save(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already tracked, when its file is already on disk (the item
     * becomes READY and ALREADY_IN_CACHE is broadcast), or when a download was started. It returns
     * false with no map, an empty URI or no network.
     */
    public boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        boolean queued = false;
        boolean isInProgress = isPendingDownload(uri);
        if (isInProgress) {
            queued = true;
        }
        else {
            if (cacheMap != null) {
                if (uri != null && uri.length() > 0) {
                    if (!overwrite && cacheMap.hasFile(uri)) {
                        final String path = cacheMap.getPath(uri);
                        File file = new File(path);
                        if (file.exists()) {
                            cacheMap.setStatus(uri, CacheItem.ItemStatus.READY);
                            broadcastAlreadyInCache(uri, path);
                            queued = true;
                        }
                    }
                    if (!queued) {
                        if (NetworkChecker.isNetworkAvailable()) {
                            cacheMap.setStatus(uri, CacheItem.ItemStatus.QUEUED);
                            // Creates the cache directory if needed; the result of mkdirs is not
                            // checked.
                            File cacheDir = new File(cacheMap.getDirectory());
                            cacheDir.mkdirs();
                            // The path is built and stored in the map first, so the item's path is
                            // recorded before the file arrives and the TO_PATH extra reads it
                            // back.
                            String path = cacheMap.buildPath(uri);
                            cacheMap.setPath(uri, path);
                            Intent downloadIntent = new Intent(this,
                                    FileDownloader.class);
                            downloadIntent.putExtra("com.garvevik.laughing.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.garvevik.laughing.extra.TO_PATH", cacheMap.getPath(uri));
                            downloadIntent.putExtra("com.garvevik.laughing.extra.ACCEPT_HEADER", "audio/*");
                            downloadIntent.putExtra("com.garvevik.laughing.extra.AUTOPLAY", autoPlay);
                            // Lets FileDownloaderReceiver tell downloads for the current file from
                            // downloads for other files.
                            downloadIntent.putExtra("com.garvevik.laughing.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            downloadIntent.putExtra("com.garvevik.laughing.extra.TIMESTAMP", System.currentTimeMillis());
                            if (intent != null)
                                downloadIntent.putExtra("com.garvevik.laughing.extra.AUTOPLAY_INTENT", intent);
                            // The downloader is always sent false here; the overwrite argument
                            // only decides whether the existing-file check above runs.
                            downloadIntent.putExtra("com.garvevik.laughing.extra.OVERWRITE", false);
                            // Accepts audio types and rejects text/html responses, which the
                            // downloader receives as a list extra.
                            ArrayList<String> unacceptable = new ArrayList<>();
                            unacceptable.add("text/html");
                            downloadIntent.putStringArrayListExtra("com.garvevik.laughing.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                            startService(downloadIntent);
                            // Only a download that starts counts towards the notification; a
                            // cached or offline request would leave it up for good.
                            startDownloadForeground(getNotificationBuilder().setContentText("").build());
                            // Tracking after the service starts lets the end broadcasts free this
                            // download's share of the count.
                            trackDownload(uri);
                            queued = true;
                        }
                    }
                }
            }
        }
        return queued;
    }

}
