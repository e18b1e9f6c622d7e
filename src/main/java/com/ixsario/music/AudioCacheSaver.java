package com.ixsario.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON ([cache] issue fills it). */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
