package com.torbevan.pashaei.habibullahapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells its callback, on the main thread, whether
 * all of them were deleted.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDone(boolean allDeleted);
    }

    private final Callback callback;

    public DeleteFilesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths)
            if (!new File(path).delete())
                allDeleted = false;
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        callback.onDone(allDeleted);
    }
}
