package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows a long toast (duration 1).
 */
final class UnableToGetInfoRunnable
        implements Runnable {
    final Audio214890 audio;

    UnableToGetInfoRunnable(Audio214890 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
