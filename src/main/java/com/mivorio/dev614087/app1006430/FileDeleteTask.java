/*
 * The path goes in as execute's first parameter. The result of the background delete is ignored:
 * success means the file no longer exists, so a file that was already missing reports true.
 */
package com.mivorio.dev614087.app1006430;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its callback on the main thread whether the
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // execute must be given at least one path.
        File file = new File(params[0]);
        file.delete();
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        if (this.callback != null) {
            this.callback.onFileDeleted(gone);
        }
    }
}
