package com.ralsavel.dzikirdandoamp3;

import android.widget.Toast;

final class Audio214848$19
implements Runnable {
    final Audio214848 activity;

    Audio214848$19(Audio214848 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
