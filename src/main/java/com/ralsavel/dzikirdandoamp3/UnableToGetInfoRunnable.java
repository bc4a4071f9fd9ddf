/*
 * Reports a failed track-info lookup on the Audio214890 screen: it closes the track-loading dialog
 * and shows the unable_to_get_track_info string as a long toast.
 */
package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows a long toast.
 */
final class UnableToGetInfoRunnable
        implements Runnable {
    final Audio214890 audio;

    UnableToGetInfoRunnable(Audio214890 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio214890.TRACK_LOADING_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
