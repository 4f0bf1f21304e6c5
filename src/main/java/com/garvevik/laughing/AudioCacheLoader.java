/*
 * IntentService that loads a saved cache map from a private file on its worker thread and
 * registers it with AudioCacheService under the file's name. It then reports the outcome as a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The request's FILENAME and
 * MERGE_AND_DELETE extras are copied into that broadcast.
 */
package com.garvevik.laughing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers the map under that name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
        String result;
        try {
            // The map is registered only after a complete read, so a failed read registers
            // nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garvevik.laughing.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.laughing.extra.FILENAME", filename);
        // Defaults to false when the request carries no MERGE_AND_DELETE extra.
        broadcast.putExtra("com.garvevik.laughing.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.garvevik.laughing.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Also used by AudioCacheUpdater. The stream is closed even when parsing throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.readFrom(in);
        }
    }
}
