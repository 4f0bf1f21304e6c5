package com.garvevik.laughing;

/**
 * Track info kept while the audio cache service is bound.
 */
final class TrackInfoHolder {
}
