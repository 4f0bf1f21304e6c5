/*
 * Deletes one file on the AsyncTask background thread, then hands the result to a callback on the
 * main thread. The task runs once per execute, like every AsyncTask.
 */
package com.garvevik.laughing;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete gives false when the file is missing or cannot
        // be removed, and that false reaches the callback.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the callback may touch views.
        callback.onResult(success);
    }
}
