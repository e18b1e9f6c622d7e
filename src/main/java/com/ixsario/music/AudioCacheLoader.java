/*
 * Runs on IntentService's worker thread: it opens the named private file, parses it with
 * AudioCacheMap.read, and registers the map with AudioCacheService unless the service was
 * destroyed meanwhile. It then broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as the last
 * segment of the action name. The request's merge flag is copied onto the result unchanged.
 */
package com.ixsario.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files and registers its map under the file's name for
 * AudioCacheService, which hears the outcome by local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.ixsario.music.extra.MERGE_AND_DELETE";

    /** Set on the main thread when the service goes; a read that then ends is not registered. */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String outcome;
        // The try-with-resources closes the stream before the broadcast, whatever the outcome.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = AudioCacheMap.read(in);
            // Checked after the read, so a parse that finishes after onDestroy is dropped instead
            // of registered.
            if (destroyed) {
                outcome = "CANCELLED";
            }
            else {
                AudioCacheService.registerCache(filename, map);
                outcome = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name this version does not know
            outcome = "ERROR";
        }
        // For example, a successful read sends
        // "com.ixsario.music.AudioCacheLoader.broadcast.LOADED", so a receiver filters for each
        // outcome by its own action.
        Intent result = new Intent("com.ixsario.music.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The receiver tells a merge source from the cache file by this flag.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
