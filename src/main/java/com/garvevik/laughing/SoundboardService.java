/*
 * AudioService with its own action prefix, so its intents are kept apart from other services'.
 */
package com.garvevik.laughing;

/**
 * The playback service of the soundboard screen, with actions of its own.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.garvevik.laughing.soundboard.action.";
    }
}
