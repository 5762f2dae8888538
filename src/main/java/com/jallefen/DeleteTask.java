package com.jallefen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean status);
    }

    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean status) {
        callback.onDeleted(status);
    }
}
