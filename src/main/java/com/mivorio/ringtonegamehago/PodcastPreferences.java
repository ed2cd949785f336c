package com.mivorio.ringtonegamehago;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The PlayerType whose name is stored under PLAYER_TYPE, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
