/*
 * Reads the player type from the app's private shared preferences.
 */
package com.garvevik.laughing;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type kept in the app's preferences, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // STREAM is the default when nothing is stored. A stored name that no constant matches
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("com.garvevik.laughing.PodcastPreferences",
            Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
