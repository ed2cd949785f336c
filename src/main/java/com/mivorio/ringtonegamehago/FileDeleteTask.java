package com.mivorio.ringtonegamehago;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread and reports the outcome on
 * the main thread. A file that is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return Boolean.valueOf(file.delete() || !file.exists());
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onResult(success.booleanValue());
    }
}
