/*
 * Foreground IntentService that records one finished download in a named cache file. It takes the
 * map registered in memory under that name, or else reads the file, starting a fresh map when no
 * file exists. It then marks the key as downloaded and manually cached at the given path and
 * writes the file. Finally it broadcasts SAVED or ERROR carrying the request's extras.
 */
package com.garvevik.laughing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a finished download into a cache file that is not the service's current one: KEY is
 * marked downloaded at PATH in AUDIO_CACHE_FILENAME, and the file is saved.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garvevik.laughing.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions are dropped with no broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.garvevik.laughing.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.laughing.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.laughing.extra.PATH");
        String result = "ERROR";
        try {
            // The map held in memory is updated when there is one; otherwise the file's own.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A missing file starts an empty map with the default capacity. Any other read
                    // error jumps to the ERROR broadcast.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setPath creates the entry if needed, which may trim older entries. setStatus
            // notifies a statusListener only on a registered map; a map read here has none.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            // When the map is the registered one, the same object is written, so memory and file
            // hold the same entries.
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.garvevik.laughing.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras gives receivers back the file name, key and path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
