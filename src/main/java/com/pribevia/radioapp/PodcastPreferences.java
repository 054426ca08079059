/*
 * Reads the player type from the app's private SharedPreferences, where it is kept under its enum
 * constant name.
 */
package com.pribevia.radioapp;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's audio preferences. */
public class PodcastPreferences {

    private static final String PREFERENCES_NAME = "PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PlayerType";

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
