/*
 * Foreground IntentService that writes the in-memory cache map registered under a file name to the
 * app's private storage, on its worker thread. It then broadcasts SAVED or ERROR together with the
 * file name. A name with no registered map reports ERROR without opening the file.
 * showNotification and write are shared with AudioCacheUpdater.
 */
package com.garvevik.laughing;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground in onCreate, before any intent is handled.
        showNotification(this);
    }

    /**
     * The cache's helper services are started as foreground services, so each must show a
     * notification while it runs.
     */
    static void showNotification(Service service) {
        // Uses the audio_cache notification channel and the system download icon.
        // AudioCacheUpdater passes the same notification id.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.laughing.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR, so both a missing map and a failed write report it.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e) {
                // The stack trace is printed and the broadcast below is still sent.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.garvevik.laughing.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.laughing.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.writeTo(out);
        }
    }
}
