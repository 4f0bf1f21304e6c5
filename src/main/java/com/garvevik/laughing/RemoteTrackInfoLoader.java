/*
 * Feeds a web address to MediaMetadataRetriever, the one step this subclass of
 * TrackInfoLoader.TagLoader provides.
 */
package com.garvevik.laughing;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound at a web address.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader.TagLoader<String> {
    public RemoteTrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The address is passed with an empty header map, so no extra request headers are sent.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
