/*
 * Robolectric tests of the download cache, driven the way a user would drive it. Context-menu
 * choices on the screen reach AudioCacheService, which starts FileDownloader to copy a track from
 * the stub server into AudioCacheMap.cacheDirectory and records each entry's state in a map saved
 * to audio_cache.dat. Every test builds a fresh Host, starts the screen and selects menu groups.
 * It then calls settle() so that started services, background tasks and main-thread work all
 * finish before it asserts. Local broadcast listeners capture the intents together with the
 * download notification as it stood at each one.
 */
package com.ixsario.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.ixsario.music.CacheItem.CacheState;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The track that row ROW of the screen's list plays, so menu actions on ROW act on this URI.
     */
    private static final String TRACK = "http://localhost:8089/media/track1.wav";
    private static final String OTHER = "http://localhost:8089/media/track2.wav";
    private static final int ROW = 1;

    private Host host;
    private Audio588098 activity;
    private NotificationManager notifications;
    /** The app's local broadcasts of the actions listened to, and the download notification then. */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Receives one entry per intent added to heard, taken at that same moment, so shown.get(i)
     * pairs with heard.get(i); an entry is null when no download notification was posted.
     */
    private final List<Notification> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The mounted state is set before Host starts any service, so code that checks the
        // external storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hears after the cache service's receivers, registered before. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if each of its categories is in the filter, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                // The notification is read when the broadcast arrives because it is cancelled once
                // the download ends, and reading it later would give null.
                shown.add(downloadNotification());
            }
        }, filter);
    }

    private Notification downloadNotification() {
        // The lookup is keyed by the notification id the downloader posts under; it returns null
        // when none is showing.
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    private void menu(int action) {
        // The item id carries the list position and the group id carries the action, the two
        // values onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(ROW);
        item.setGroupId(action);
        activity.onContextItemSelected(item);
    }

    private byte[] served() throws Exception {
        // This is the same file the stub server serves for TRACK, so it gives the bytes a correct
        // download must reproduce.
        return Files.readAllBytes(new File("stubs/www/media/track1.wav").toPath());
    }

    @Test
    public void downloadStoresTheServersBytesShowsProgressAndIsLoadedAfterRestart() throws Exception {
        activity = host.start();
        // Registered before the download starts, so the first progress broadcast, and the
        // notification shown with it, are captured.
        listen("com.ixsario.music.FileDownloader.broadcast.PROGRESS");
        menu(12);
        host.settle();

        String path = host.cacheService.getCachePath(TRACK);
        assertTrue(path.startsWith(AudioCacheMap.cacheDirectory));
        assertArrayEquals(served(), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, host.cacheService.getItem(TRACK).state);
        assertTrue(host.cacheService.isDownloaded(TRACK));
        // The first progress notification's maximum equals the served file's length, which shows
        // the bar is sized from the response length.
        assertEquals(served().length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(downloadNotification());
        // The cache map was saved to disk, which the restarted Host below depends on.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        menu(12); // already in the cache: no download, no notification left behind
        host.settle();
        assertNull(downloadNotification());

        // Host's constructor clears the static caches, so this second instance must read the entry
        // back from audio_cache.dat rather than reuse memory.
        Host restarted = new Host();
        restarted.start();
        assertTrue(restarted.cacheService.isDownloaded(TRACK));
        assertEquals(path, restarted.cacheService.getCachePath(TRACK));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheDownloadedFile() throws Exception {
        activity = host.start();
        menu(11);
        host.settle();

        assertTrue(host.cacheService.isDownloaded(TRACK));
        assertTrue(host.audioService.isPlaying());
        assertEquals(TRACK, host.audioService.getCurrentItem().uri);
        // Not streaming means the player's source is the local file, not the server URI.
        assertFalse(host.audioService.isStreaming());

        menu(17); // Stop; then Download and play of the track already in the cache plays it
        host.settle();
        assertFalse(host.audioService.isPlaying());
        menu(11);
        host.settle();
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void cancelDownloadEndsCancelledWithoutAFile() throws Exception {
        activity = host.start();
        // the downloader's thread waits, so the download is still under way when Cancel arrives
        FileDownloader downloader = host.services.bindable(FileDownloader.class, new Intent(host.app, FileDownloader.class));
        // With the downloader's looper paused, the queued download stays pending, so the next
        // selection finds it still under way.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        menu(12);
        menu(13);
        host.settle();

        assertEquals(CacheState.CANCELLED, host.cacheService.getItem(TRACK).state);
        assertFalse(host.cacheService.isDownloaded(TRACK));
        // The path the download would have written to was never created.
        assertFalse(new File(host.cacheService.getCachePath(TRACK)).exists());
    }

    @Test
    public void aDownloadEndingAfterItsCacheFileWasSwitchedIsRecordedInThatFile() throws Exception {
        activity = host.start();
        menu(12);
        // The cache file is switched before settle() lets the download finish, so its result
        // arrives after the switch.
        host.cacheService.unloadCache("audio_cache.dat");
        host.cacheService.setCurrentFilename("other.dat", false);
        host.settle();

        // The current map knows nothing of the download; its completion was written to the file
        // that was current when it began.
        assertFalse(host.cacheService.isDownloaded(TRACK));
        try (InputStream in = host.app.openFileInput("audio_cache.dat")) {
            AudioCacheMap recorded = AudioCacheMap.read(in);
            assertTrue(recorded.isDownloaded(TRACK));
            assertArrayEquals(served(), Files.readAllBytes(new File(recorded.getFilePath(TRACK)).toPath()));
        }
    }

    @Test
    public void deleteDownloadRemovesTheFileAndAFailedDeleteReportsIt() throws Exception {
        activity = host.start();
        menu(12);
        host.settle();
        File file = new File(host.cacheService.getCachePath(TRACK));
        menu(19);
        host.settle();
        assertFalse(file.exists());
        assertEquals(CacheState.READY, host.cacheService.getItem(TRACK).state);
        assertFalse(host.cacheService.isDownloaded(TRACK));

        // a directory with something in it cannot be deleted, even by root
        host.cacheService.setPinned(TRACK, true);
        // Turning the cache path into a non-empty directory makes the next delete fail.
        assertTrue(new File(file, "x").mkdirs());
        listen(AudioCacheService.FILTER_ERROR);
        menu(19);
        host.settle();
        // A failed delete leaves the entry downloaded.
        assertTrue(host.cacheService.isDownloaded(TRACK));
        // The error message is formatted with the path that could not be deleted.
        assertEquals(activity.getString(R.string.unable_to_delete_file, file.getPath()),
                heard.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void anUnacceptableTypeAnErrorStatusOrAnExistingFileEndsInError() throws Exception {
        activity = host.start();
        listen(AudioCacheService.FILTER_ERROR, "com.ixsario.music.FileDownloader.broadcast.ERROR");
        // One resource is served with a type the downloader refuses and the other does not exist,
        // so each fails in a different way.
        String[] uris = {"http://localhost:8089/7.html", "http://localhost:8089/media/missing.wav"};
        for (String uri : uris) {
            assertTrue(host.cacheService.downloadFile(uri));
            host.settle();
            // Each failure leaves the entry in ERROR with no file at its path.
            assertEquals(CacheState.ERROR, host.cacheService.getItem(uri).state);
            assertFalse(new File(host.cacheService.getCachePath(uri)).exists());
        }
        // the service passes the downloader's message on under EXTRA_FILE
        assertTrue(heard.get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertTrue(heard.get(3).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));

        // AudioCacheService always asks the downloader not to overwrite a file
        File existing = new File(AudioCacheMap.cacheDirectory, "kept.wav");
        Files.write(existing.toPath(), new byte[] {1});
        // The downloader is started directly with a target that already exists, bypassing the
        // cache service.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, existing.getPath()));
        host.settle();
        // Index 4 is the first broadcast after the four from the two URIs.
        assertTrue(heard.get(4).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("exists"));
        // The existing file keeps its single byte.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void theScreensOwnCacheFileIsMergedOnceAndDeleted() throws Exception {
        // A map built with a null listener is used here only to write a file.
        AudioCacheMap shared = new AudioCacheMap(null);
        // The shared file holds TRACK as READY and OTHER as QUEUED with a resume position of 1234.
        shared.setStatus(TRACK, CacheState.READY);
        shared.setStatus(OTHER, CacheState.QUEUED);
        shared.getItem(OTHER).resumePosition = 1234;
        save(shared, "audio_cache.dat");
        AudioCacheMap own = new AudioCacheMap(null);
        // The screen's own file holds TRACK pinned with a path, and OTHER as READY.
        own.setPinned(TRACK, true);
        own.setPath(TRACK, "own.wav");
        own.setStatus(OTHER, CacheState.READY);
        save(own, "Audio588098_cache.dat");
        activity = host.start();

        // the shared file's entries are the newer ones, but a download is never dropped for one
        assertEquals(CacheState.QUEUED, host.cacheService.getItem(OTHER).state);
        assertEquals(1234, host.cacheService.getItem(OTHER).resumePosition);
        assertTrue(host.cacheService.isDownloaded(TRACK));
        assertFalse(host.app.getFileStreamPath("Audio588098_cache.dat").exists());
        // After the merge the own file is deleted and remembered as not found, so it is not looked
        // for again.
        assertTrue(AudioCacheService.isNotFoundCached(host.app, "Audio588098_cache.dat"));
    }

    @Test
    public void cacheSyncMarksADownloadWhoseFileIsGoneAsNotDownloaded() throws Exception {
        activity = host.start();
        menu(12);
        host.settle();
        // The downloaded file is removed behind the service's back, while its entry still says
        // downloaded.
        assertTrue(new File(host.cacheService.getCachePath(TRACK)).delete());
        // This stop and restart cycle makes the cache check its entries against the files.
        host.controller.pause().stop().restart().resume();
        host.settle();

        assertFalse(host.cacheService.isDownloaded(TRACK));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsWrittenByTheNextSaveIfChanged() throws Exception {
        activity = host.start();
        // The save starts an AudioCacheSaver, which the test builds itself from that intent so it
        // can pause the saver's worker looper.
        host.cacheService.save("audio_cache.dat");
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(host.app).getNextStartedService()).create();
        Looper worker = ReflectionHelpers.getField(saver.get(), "mServiceLooper");
        shadowOf(worker).pause();
        saver.startCommand(0, 1);
        shadowOf(worker).idle(); // the map is written; its SAVED waits for the main thread
        // Advances the clock, so the change below comes later than the write that just happened.
        SystemClock.sleep(5);
        // The change is made after the map was written but before its SAVED result reaches the
        // main thread.
        host.cacheService.setStatus(OTHER, CacheState.QUEUED);
        host.settle();

        // An only-if-changed save must still write, because the change came after the last write.
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat")
                .putExtra("com.ixsario.music.extra.ONLY_IF_CHANGED", true));
        host.settle();
        try (InputStream in = host.app.openFileInput("audio_cache.dat")) {
            assertEquals(CacheState.QUEUED, AudioCacheMap.read(in).getItem(OTHER).state);
        }
    }

    @Test
    public void generatedFileNamesNeverTakeAnExistingFileOrAnotherEntrysName() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean ok) {
                deleted.add(path + " " + ok);
            }
        });
        new File(AudioCacheMap.cacheDirectory).mkdirs();
        // The name is the last path segment with its escapes decoded, a space turned into an
        // underscore and the query dropped.
        assertEquals("a_b.mp3", map.generateFileName("http://h/x/a%20b.mp3?q=1"));
        // TRACK now owns track1.wav, so another URI ending in track1.wav cannot take that name.
        map.setPath(TRACK, map.generateFileName(TRACK));
        // The first collision adds the suffix -1.
        assertEquals("track1-1.wav", map.generateFileName("http://h/other/track1.wav"));
        File taken = new File(AudioCacheMap.cacheDirectory, "track1-1.wav");
        assertTrue(taken.createNewFile());
        // Once track1-1.wav exists on disk, the next free suffix, -2, is used.
        assertEquals("track1-2.wav", map.generateFileName("http://h/other/track1.wav"));

        // a new file for an entry removes the one it had
        map.setPath(OTHER, taken.getPath());
        // Giving OTHER a new file deletes the file it had and reports the deleted path and true to
        // the listener.
        map.setPath(OTHER, "track2.wav");
        assertFalse(taken.exists());
        assertEquals(taken.getPath() + " true", deleted.get(0));
        // A bare file name is resolved inside the cache directory.
        assertEquals(new File(AudioCacheMap.cacheDirectory, "track2.wav").getPath(), map.getFilePath(OTHER));
    }

    private void save(AudioCacheMap map, String filename) throws Exception {
        // Writes into the app's private files, where the cache service looks for its map files.
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }
}
