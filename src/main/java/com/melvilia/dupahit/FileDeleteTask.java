/*
 * Runs one file deletion as an AsyncTask: the disk work happens in the background and the callback
 * runs on the main thread.
 */
package com.melvilia.dupahit;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the result back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file does not exist or cannot
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
