/*
 * Returns fixed player settings; the context argument is never read.
 */
package com.ralsavel.dzikirdandoamp3;

import android.content.Context;

/** The player settings. */
public class PodcastPreferences {

    /** Always STREAM: no other player exists. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
