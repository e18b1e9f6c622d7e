/*
 * Takes the cache file name, track key and file path from the intent. It updates the map
 * AudioCacheService has registered under that name, or else the map read from the file, or an
 * empty one if no file exists. The track is marked pinned, downloaded and stored at that path, and
 * the map is written back to the file. The outcome goes out as a broadcast carrying all of the
 * request's extras.
 */
package com.ixsario.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a track as downloaded in a cache file that is not the current one, so the download is
 * known when that file is loaded later. A map registered under the name is updated too, else a
 * later save of it would drop the record.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id, so each service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, like AudioCacheSaver.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixsario.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixsario.music.extra.KEY");
        String path = intent.getStringExtra("com.ixsario.music.extra.PATH");
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = readOrEmpty(filename);
            }
            // Pinned first, then setPath, which may delete the entry's earlier file and tell the
            // delete listener, then setStatus, which notifies the status listener. Only a
            // registered map can have listeners; a map read from the file has none.
            map.setPinned(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The change is already made in a registered map even when the service was destroyed;
            // only the write to the file is skipped.
            if (destroyed) {
                outcome = "CANCELLED";
            }
            else {
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
            }
        }
        catch (IOException | IllegalArgumentException e) {
            // The IllegalArgumentException comes from read meeting a state name that has no
            // CacheState constant.
            outcome = "ERROR";
        }
        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go back with the outcome.
        Intent result = new Intent("com.ixsario.music.AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private AudioCacheMap readOrEmpty(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
        catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
