package com.ralsavel.dzikirdandoamp3;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so the screens can keep any of them in one field and
 * cancel it. Every subclass calls back from onPostExecute, with null (or TrackMetadata.empty())
 * on failure, so the wait dialog always closes.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
