/*
 * Looks up the map that AudioCacheService registered under the requested file name and writes it
 * with AudioCacheMap.write into the private file of that name. It then broadcasts SAVED, CANCELLED
 * or ERROR as the action's last segment, with the file name as an extra. Every start command puts
 * the service in the foreground before IntentService queues the intent.
 */
package com.ixsario.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name into that file of the app's private files.
 * AudioCacheService starts it as a foreground service, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /** Not the download notification's id, so stopping one leaves the other. */
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a service started with startForegroundService that only writes a file. */
    static Notification foregroundNotification(Context context) {
        // "audio_cache" is the channel AudioCacheService.onCreate creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService must be followed by startForeground within seconds.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // IntentService's onStartCommand queues the intent for onHandleIntent on the worker
        // thread. Once its queue is empty the service stops itself, which also ends its foreground
        // state.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String outcome = "SAVED";
        // destroyed is checked only once, before the write, so a write that has already begun runs
        // to its end.
        if (destroyed) {
            outcome = "CANCELLED";
        }
        else if (map == null) {
            // A null map means nothing is registered under the name, and the file on disk is left
            // untouched.
            outcome = "ERROR";
        }
        else {
            // MODE_PRIVATE replaces the file's contents instead of appending to them.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            catch (IOException e) {
                outcome = "ERROR";
            }
        }
        Intent result = new Intent("com.ixsario.music.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
