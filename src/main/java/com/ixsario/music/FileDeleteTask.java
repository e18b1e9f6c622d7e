package com.ixsario.music;

import android.os.AsyncTask;

/** SKELETON ([cache] issue fills it). */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    public FileDeleteTask(FileDeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
