/*
 * Sets up the device side that the app's tests share. Its constructor starts the stub server and
 * fixes what the media player and metadata reader report. It also resets static app state and
 * binds the audio and cache services. start() launches the screen, and settle() then runs
 * delivered services, background tasks and main-looper work in rounds until a round finds nothing
 * to do, so tests can assert on a quiet app.
 */
package com.ixsario.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixsario.music.stubs.StubServer;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part, for the tests and the start command: serves stubs/www on localhost, gives
 * bindService the real service binders, delivers started services, runs background tasks, and
 * gives the media player a 30 second track for any source and the metadata reader the file
 * track's tags, as a device's codecs would.
 */
final class Host {
    /**
     * The length in milliseconds that every media source reports, and so the seek bar maximum and
     * the total time the screen shows.
     */
    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServicePump services = new ServicePump();
    final BackgroundTasks tasks = BackgroundTasks.install();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * The controller of the last launched screen, which tests use to drive its lifecycle.
     */
    ActivityController<Audio588098> controller;

    Host() throws Exception {
        StubServer.start(new File("stubs/www"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        DataSource track = DataSource.toDataSource("http://localhost:8089/media/track1.wav");
        // The tags are keyed by this one data source, so only that URI gets them.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // static state of the app outlives a test
        Audio588098_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The services are bound only after the static caches are cleared, so they load their
        // state afresh from files.
        audioService = services.bindable(AudioService.class,
                new Intent("com.ixsario.music.audio.action.START", null, app, AudioService.class));
        cacheService = services.bindable(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
    }

    Audio588098 start() throws InterruptedException {
        return start(new Intent(app, Audio588098.class));
    }

    /** Launches the screen as Android does and lets everything it started finish. */
    Audio588098 start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(Audio588098.class, intent).setup();
        // Settling here lets the services and tasks that the screen started during setup finish
        // before the caller sees it.
        settle();
        return controller.get();
    }

    /** Runs started services, background tasks and main-thread work until none is left. */
    void settle() throws InterruptedException {
        // There are at most 50 rounds. If work keeps arriving after that, it returns without
        // failing.
        for (int round = 0; round < 50; round++) {
            int delivered = services.pump();
            tasks.awaitIdle(20000);
            shadowOf(Looper.getMainLooper()).idle();
            // A round delivered nothing and no started service is waiting, so nothing remains to
            // deliver.
            if (delivered == 0 && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }
}
