/*
 * Runs File.delete off the main thread and passes its boolean on; false covers both a missing file
 * and one that could not be removed. Only the first path given is used.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback, on the main thread, whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback may be null, and then the result is dropped.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
