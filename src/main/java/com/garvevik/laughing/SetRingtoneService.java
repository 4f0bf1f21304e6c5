/*
 * Copies a sound into the public ringtones, notifications or alarms folder, chosen by
 * RINGTONE_TYPE. It registers the copy in the media store with the matching flag, then makes it
 * the system default of that type. The work runs on the IntentService worker thread. Every request
 * ends with exactly one local broadcast: SetRingtoneService.RINGTONE_SET on success,
 * SetRingtoneService.ERROR on any failure.
 */
package com.garvevik.laughing;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the default ringtone, notification or alarm sound: it is copied into the matching
 * public folder, added to the media store with the matching flag, and set as the default.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.garvevik.laughing.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.garvevik.laughing.SetRingtoneService.AUDIO_FOLDER");
        // With no type given, the sound becomes the ringtone.
        int type = intent.getIntExtra("com.garvevik.laughing.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the media-store insert returns a row, so every early failure reports
        // ERROR.
        String result = "ERROR";
        try {
            String directory;
            String flag;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            }
            else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            }
            else {
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy takes the name AudioCacheService.getFileNameOnly gives for the item's
            // address. A file already there with that name is overwritten.
            File file = new File(dir, AudioCacheService.getFileNameOnly(item.uri));
            // Asset items are read from the APK assets under the given folder; all others are
            // downloaded from their address.
            try (InputStream in = (item.isAsset() ? getAssets().open(item.getAssetPath(folder)) : new URL(item.uri).openStream());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // This flag makes the system list the file among the sounds of the chosen type.
            values.put(flag, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // insert returns null when the row could not be added; the default then stays
            // unchanged and ERROR is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e) {
            // A missing extra, such as a null item, throws a RuntimeException that ends up here.
            // The failure is only logged, and the broadcast below still goes out.
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.garvevik.laughing.SetRingtoneService." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
