/*
 * Downloads one address into one file per queued intent, on the IntentService worker thread, and
 * reports each stage as a local broadcast. A request carries FROM_URI, TO_PATH, an optional
 * TIMESTAMP, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES. A CANCEL intent is caught in
 * onStartCommand on the main thread and written into cancelTimes. The running download checks
 * cancelTimes between chunks, so a cancel can stop a download already under way. Every broadcast
 * copies all of the request's extras, so receivers can match it to their request.
 */
package com.garvevik.laughing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Each broadcast carries the request's
 * extras, so the receiver can tell which download and which cache file it belongs to.
 */
public class FileDownloader extends IntentService {
    /**
     * The stage name is appended to this prefix, for example the prefix followed by DOWNLOADING,
     * to make each broadcast action.
     */
    private static final String broadcastPrefix = "com.garvevik.laughing.FileDownloader.broadcast.";

    /**
     * Time of the last cancel request for each address: downloads requested until then are
     * cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, so that it reaches a download in progress.
        if (intent != null && "com.garvevik.laughing.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
            if (uri != null) {
                // With no TIMESTAMP, the cancel time is now, which cancels every request for this
                // address made up to now. Entries are never removed, so later requests whose
                // timestamp is not after the recorded time are cancelled too.
                cancelTimes.put(uri, intent.getLongExtra("com.garvevik.laughing.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent drops it because
        // it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action. Any intent with an action, such as CANCEL, has
        // already been handled or is ignored here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra("com.garvevik.laughing.extra.FROM_URI");
        String path = intent.getStringExtra("com.garvevik.laughing.extra.TO_PATH");
        // A missing TIMESTAMP reads as 0. Any recorded cancel time is then at or above it, so any
        // cancel ever sent for this address stops the download.
        long requested = intent.getLongExtra("com.garvevik.laughing.extra.TIMESTAMP", 0L);
        if (uri == null || path == null) {
            broadcast(intent, "ERROR", getString(R.string.download_failed, String.valueOf(uri)));
            return;
        }
        broadcast(intent, "DOWNLOADING", null);

        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.garvevik.laughing.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", getString(R.string.download_failed, "HTTP " + code));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.garvevik.laughing.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, in lower case and without parameters. For example,
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be lower case to
            // match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcast(intent, "ERROR", getString(R.string.download_failed, type));
                return;
            }

            // The length is -1 when the server does not send it, and that -1 goes out as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            File folder = file.getParentFile();
            if (folder != null) {
                // mkdirs is called for its effect; its result is not checked. If the folder can't
                // be made, the FileOutputStream below throws, and the catch block reports an
                // error.
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream. It returns 0 only for an empty buffer,
                // so the loop ends at the end of the data.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    Long cancelTime = cancelTimes.get(uri);
                    // For example, a request stamped 1000 is stopped by a cancel stamped 1000 or
                    // 1500, but not by one stamped 900.
                    if (cancelTime != null && cancelTime >= requested) {
                        // The stream is closed before the delete so the file is no longer open.
                        // The try block's closing of it afterwards has no further effect.
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per chunk of up to 16384 bytes, with the running byte
                    // count and the total.
                    Intent progress = new Intent(broadcastPrefix + "PROGRESS");
                    progress.putExtra("com.garvevik.laughing.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.garvevik.laughing.extra.TOTAL_BYTES", total);
                    send(progress, intent);
                }
            }
            broadcast(intent, "DOWNLOADED", null);
        }
        catch (IOException | RuntimeException e) {
            // A partly written file is removed on any failure, so no truncated file stays at
            // TO_PATH.
            file.delete();
            broadcast(intent, "ERROR", getString(R.string.download_failed, String.valueOf(e.getMessage())));
        }
        finally {
            if (connection != null) {
                // Runs on every exit path, including the early returns for HTTP errors, refused
                // types and cancels.
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = new Intent(broadcastPrefix + name);
        if (errorMessage != null) {
            intent.putExtra("com.garvevik.laughing.extra.ERROR_MESSAGE", errorMessage);
        }
        send(intent, request);
    }

    private void send(Intent intent, Intent request) {
        // putExtras copies every extra of the request, so FROM_URI, TO_PATH and TIMESTAMP come
        // back with each broadcast. The default category is added to every broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
