package com.ralsavel.dzikirdandoamp3;

import android.app.Service;

/** Plays the current Playlist (being written: only what Playlist needs so far). */
public abstract class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
