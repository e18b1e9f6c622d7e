package com.ixsario.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON ([cache] issue fills it). */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
