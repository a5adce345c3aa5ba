/*
 * Runs one File.delete on AsyncTask's background thread and passes its boolean to the callback in
 * onPostExecute.
 */
package com.alnolor.oussamaanchidsalmane;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(String...) in the background and reports
 * whether it did to the callback on the UI thread.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false when the file doesn't exist or can't
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
