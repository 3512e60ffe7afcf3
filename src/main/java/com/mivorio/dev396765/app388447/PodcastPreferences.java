/*
 * Reads the stored player mode and falls back to STREAM when nothing has been saved.
 */
package com.mivorio.dev396765.app388447;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's player settings, kept in the same preferences file the screens store their shuffle
 * and repeat modes in, so every screen reads the same value.
 */
public class PodcastPreferences {

    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev396765.app388447.AudioActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text names no PlayerMode constant,
        // so only values written with name() can be read back.
        return PlayerMode.valueOf(prefs.getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
