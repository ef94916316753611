/*
 * Reads the user's chosen player type from the default shared preferences.
 */
package com.pelralor.acc;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored name goes through PlayerType.valueOf, so STREAM is used when nothing is stored,
     * and a stored name that no constant has throws IllegalArgumentException.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
