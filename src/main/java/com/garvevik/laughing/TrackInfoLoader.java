/*
 * Base for AsyncTask loaders that build a result of type R off the main thread. TagLoader leaves
 * opening the source to subclasses through setDataSource. It reads four tags into an array in the
 * order title, album, artist, year, and on the main thread passes them to its listener in that
 * same order.
 */
package com.garvevik.laughing;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the loaders behind the track info dialog.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads the title, album, artist and year tags of a sound with MediaMetadataRetriever. A sound
     * that can't be read gives no tags.
     */
    abstract static class TagLoader<P> extends TrackInfoLoader<P, String[]> {
        private final Listener listener;

        TagLoader(Listener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected String[] doInBackground(P... sources) {
            // Slots stay null for any tag the sound lacks and for every tag not reached when
            // reading fails.
            String[] tags = new String[4];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            }
            catch (IOException | RuntimeException e) {
                // A failure is only logged; tags read before it are still returned, and the
                // listener is still called.
                e.printStackTrace();
            }
            finally {
                // Release runs even after a failure; its declared IOException is dropped because
                // the tags are already in hand.
                try {
                    retriever.release();
                }
                catch (IOException ignore) {
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
