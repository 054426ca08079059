/*
 * Deletes the paths on AsyncTask's background thread and passes a single combined result to the
 * callback on the main thread.
 */
package com.pribevia.radioapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether every one
 * was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The loop continues after a failure, so every path is tried. A path that does not
            // exist also counts as a failure, and with no paths the result is true.
            if (!new File(path).delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
