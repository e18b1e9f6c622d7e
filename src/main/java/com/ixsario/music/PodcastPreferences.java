/*
 * Reads the saved player type from the app's private shared preferences, falling back to STREAM
 * when no type has been stored.
 */
package com.ixsario.music;

import android.content.Context;

/**
 * The user's player settings, stored in the app's shared preferences.
 */
final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.ixsario.music.PodcastPreferences";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
