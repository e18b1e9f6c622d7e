package com.ixsario.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON ([cache] issue fills it). */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
