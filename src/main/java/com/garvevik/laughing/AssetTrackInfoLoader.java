/*
 * Feeds an asset's file descriptor to a MediaMetadataRetriever for the tag reading done in
 * TrackInfoLoader.TagLoader.
 */
package com.garvevik.laughing;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound in the app's assets.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader.TagLoader<AssetFileDescriptor> {
    public AssetTrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        // try-with-resources closes afd once the retriever has its source, so this method owns the
        // descriptor. The offset and length pick the asset's bytes out of the containing file.
        try (AssetFileDescriptor source = afd) {
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
        }
    }
}
