/*
 * Fetches a live stream's status page on an AsyncTask worker and hands the result to a listener on
 * the main thread. doInBackground builds the page address, reads the whole body as UTF-8, strips
 * HTML tags and leaves the text to StreamInfo.parse. A failed request, any exception or a non-200
 * answer yields StreamInfo.empty() instead, so onPostExecute always has a result to pass on.
 */
package com.garvevik.laughing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's status page, the stream's address plus "/7.html".
 */
public class StreamInfoLoader extends TrackInfoLoader<String, StreamInfo> {

    public interface Listener {
        void onStreamInfoLoaded(StreamInfo result);
    }

    private final Listener listener;

    public StreamInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // Only the first address is used, and it must be present and non-null because this runs
        // before the try. A trailing slash is dropped, so ".../live/" becomes ".../live/7.html"
        // rather than ".../live//7.html".
        String address = uris[0];
        if (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address + "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Such servers answer the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            return StreamInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", ""));
        }
        catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        listener.onStreamInfoLoaded(result);
    }
}
