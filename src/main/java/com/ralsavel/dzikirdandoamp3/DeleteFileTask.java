/*
 * Deletes a file in doInBackground and passes the outcome to a DeleteCallback in onPostExecute, so
 * the callback runs on the UI thread.
 */
package com.ralsavel.dzikirdandoamp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the UI thread and reports the result on it. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is absent or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
