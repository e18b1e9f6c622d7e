package com.ixsario.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON ([cache] issue fills it). */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
