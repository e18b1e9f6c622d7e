/*
 * Keeps the current map of cached audio tracks and coordinates worker services that download
 * tracks, load and save cache maps, and update cache files that are not current. Commands arrive
 * as start intents through onStartCommand or as direct calls through the binder. Each worker
 * reports back by local broadcast to one of four inner receivers registered in onCreate; these
 * update the map, the pending-download set and the download counter, then send the service's own
 * FILTER_* broadcasts. A static name-to-map registry hands maps to other components by name, and
 * savingFilename and loadingFilename refuse a second save or load of the same name while one is in
 * flight. The service stays in the foreground while downloads are counted, and when the count
 * reaches zero it saves the map if lastUpdateTime is newer than the last finished save.
 */
package com.ixsario.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements CacheConnectionState, so status changes from the current map are sent as
 * FILTER_STATUS_CHANGE broadcasts and then passed on to statusListener when one is set.
 */
public class AudioCacheService extends Service implements CacheConnectionState {

    /**
     * Static registry of cache maps by file name, shared by every instance of the service and by
     * any code that calls getCacheMap. It is created lazily by registerCache. A ConcurrentHashMap
     * rejects null keys and values, which is why registerCache removes the entry instead of
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Actions handled by onStartCommand. START and SET_ITEM are accepted and do nothing; the
     * others call save, load, download or delete.
     */
    public static final String ACTION_START = "com.ixsario.music.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.ixsario.music.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ixsario.music.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.ixsario.music.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ixsario.music.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.ixsario.music.AudioCache.action.SET_ITEM";

    /**
     * Local broadcast actions this service sends about its own results; every one is sent with
     * CATEGORY_DEFAULT through broadcastManager.
     */
    public static final String FILTER_DOWNLOADING = "com.ixsario.music.AudioCache.broadcast.DOWNLOADING";
    public static final String FILTER_LOADED = "com.ixsario.music.AudioCache.broadcast.LOADED";
    public static final String FILTER_SAVED = "com.ixsario.music.AudioCache.broadcast.SAVED";
    public static final String FILTER_DOWNLOADED = "com.ixsario.music.AudioCache.broadcast.DOWNLOADED";
    public static final String FILTER_DELETED = "com.ixsario.music.AudioCache.broadcast.DELETED";
    public static final String FILTER_ALREADY_IN_CACHE = "com.ixsario.music.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String FILTER_ERROR = "com.ixsario.music.AudioCache.broadcast.ERROR";
    public static final String FILTER_CANCELLED = "com.ixsario.music.AudioCache.broadcast.CANCELLED";
    public static final String FILTER_STATUS_CHANGE = "com.ixsario.music.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared by the start intents, the worker services and the outgoing broadcasts.
     * EXTRA_FILE holds a key on status changes but the error text on a downloader error.
     */
    public static final String EXTRA_FILENAME = "com.ixsario.music.extra.FILENAME";
    public static final String EXTRA_FILE = "com.ixsario.music.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.ixsario.music.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixsario.music.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.ixsario.music.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.ixsario.music.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ixsario.music.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixsario.music.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixsario.music.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixsario.music.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.ixsario.music.extra.STATUS";

    /**
     * URIs whose download outcome the service is still waiting for. It is null rather than empty
     * once the last one is removed, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so each progress update rebuilds the same ongoing notification
     * instead of starting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of download calls holding the service in the foreground. Each decrement is followed
     * by a clamp at zero, and reaching zero triggers a save check and stopForeground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Outside listener that receives each status change after the local broadcast has gone out,
     * when one is set.
     */
    private CacheConnectionState.StatusListener statusListener;
    /**
     * Assigned in onCreate; every receiver registration and outgoing broadcast uses it, so these
     * intents stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A null or empty name is ignored. A non-null map is stored under the name and replaces any
     * earlier entry; a null map removes the entry. For example, registerCache("a", null) forgets
     * "a", and getCacheMap("a") then returns null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else { // cache is null
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * has been created.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
            return null;
        }
        return null;
    }

    /**
     * Private preferences file holding one boolean per cache file name under the key "notfound_"
     * plus the name. For example, the name "x" is stored as "notfound_x".
     */
    private static final String NOTFOUND_PREFS = "AudioCacheService";
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";

    /**
     * Records that a cache file should be treated as absent. apply writes to disk in the
     * background but updates the in-memory preferences at once, so a later isNotFoundCached call
     * in the same process already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The name must not be null, because length is called on it directly. An empty name returns
     * false without opening the preferences file.
     */
    static boolean isNotFoundCached(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOTFOUND_KEY_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * Name passed to the save currently in flight, or "" when none is running; set by startSaver
     * and cleared by each saver outcome.
     */
    private String savingFilename;
    /**
     * Name passed to the load currently in flight, or "" when none is running; load refuses to
     * start a second load of this same name.
     */
    private String loadingFilename;
    /**
     * Name the current cacheMap is registered under, or "" when no cache is attached. Downloads
     * are tagged with it, and saveIfChanged saves under it.
     */
    String currentFilename = "";
    /**
     * Name of a load waiting for the running save to end; the saver receiver starts it on any
     * outcome, and load clears it when it starts that name.
     */
    private String queuedFilename = "";
    /**
     * Set when a SAVED broadcast arrives for savingFilename, to the time that save started, so a
     * change made while it ran still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Time startSaver launched the latest save; the SAVED receiver copies it into lastSaveTime.
     */
    private long saveStartTime;
    /**
     * Time of the latest map status change, load or merge. hasUnsavedChanges compares it with
     * lastSaveTime. For example, an update at 1000 and a save started at 1200 give no unsaved
     * changes after SAVED, but a status change at 1300 during that save still counts as unsaved.
     */
    private long lastUpdateTime;

    /**
     * Given to every map that becomes current, so a deletion reported by the map turns into a
     * DELETED broadcast, or an ERROR broadcast carrying the key and a readable message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * The current map. setCurrentFilename or a merge replaces it, and onDestroy sets it to null,
     * which is why the public wrappers check it before every use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each change stamps lastUpdateTime first, so any status change marks the map as unsaved. It
     * then broadcasts the enum name and key before notifying the outside listener.
     */
    private CacheConnectionState.StatusListener mapStatusListener = new CacheConnectionState.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(FILTER_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves under currentFilename only when something changed after the last finished save. When
     * currentFilename is "", startSaver rejects the call and nothing is saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Rejects an empty name, a null map, or a name whose save is already running. The intent
     * carries only the name, so the map is registered first to make it reachable by that name
     * through getCacheMap. saveStartTime is taken before the saver starts, so changes made from
     * then on stay unsaved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
            && cacheMap != null
            && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // On Android 8 and later, a service started this way has to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Strict comparison: with both times at zero, as on a fresh service, the map counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Prepares the shared static settings, the notification channel, the current map's listener
     * and the four receivers. Everything before the receivers runs on each creation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkPolicy and AudioCacheMap have no Context of their own.
        NetworkPolicy.context = getApplicationContext();
        // getExternalFilesDir can return null when shared storage is unavailable; File with a null
        // parent then yields the relative path "audio_cache".
        AudioCacheMap.cacheDirectory = new File(getExternalFilesDir(null), "audio_cache").getPath();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The "audio_cache" channel must exist on Android 8 and later before the download
        // notification is posted. It is kept quiet: low importance, hidden on the lock screen, no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a map; this replaces it only if it is null or
        // the shared placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.placeholder) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The current map must report through mapStatusListener, or status changes would neither
        // broadcast nor mark the map as unsaved.
        cacheMap.statusListener = mapStatusListener;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters them and nulls the fields. The downloader filter covers all five downloader
        // outcomes handled by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixsario.music.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixsario.music.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixsario.music.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixsario.music.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixsario.music.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixsario.music.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixsario.music.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixsario.music.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save can be in flight for this instance yet, so the saving name starts as "".
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixsario.music.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixsario.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixsario.music.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixsario.music.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise no load is in flight yet.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixsario.music.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixsario.music.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixsario.music.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The intent and its action must not be null, since getAction and equals are called on them
     * directly. START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current cache. If both are empty, save or
            // load receives the null or empty value and starts nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, the save runs regardless of changes.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixsario.music.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            load(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started. It
     * returns false with no map, an empty URI, or when NetworkPolicy refuses. Outcomes of a
     * started download arrive later through FileDownloaderReceiver.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            return true;
        }
        // start foreground
        NotificationCompat.Builder dlBuilder = getNotificationBuilder();
        // Clears the file name left by an earlier download's progress text; progress is set again
        // by PROGRESS broadcasts.
        dlBuilder.setContentText("");
        Notification dlNotification = dlBuilder.build();

        // Every call that is not already pending increments the count and enters the foreground,
        // before the URI is checked. Receivers decrement it and clamp it at zero; a call that
        // starts no download gives it back at the end.
        activeDownloads++;
        int notificationId = R.id.audio_download_notification;
        // The same notification id is used for every download, so PROGRESS updates replace this
        // notification in place.
        startForeground(notificationId, dlNotification);
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // The cache is reused only if overwrite is off, the map knows the URI, and its
                // file still exists on disk. A map entry whose file is gone falls through to a
                // fresh download.
                if (!overwrite && cacheMap.isInCache(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        // already in cache
                        Intent pathIntent = new Intent();
                        pathIntent.setAction(FILTER_ALREADY_IN_CACHE);
                        pathIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        pathIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        pathIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(pathIntent);
                        // Download and play of a track already in the cache plays it at once.
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {}
                        }
                        result = true;
                    }
                }
                if (!result) {
                    // The network policy is checked only for a new download; a refused download
                    // leaves the item's status unchanged and the result false.
                    if (NetworkPolicy.isAllowed()) {
                        // The item is marked QUEUED, the directory is created and a new file name
                        // is recorded before the downloader starts, so getFilePath below returns
                        // the new target path.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                        File outputDir = new File(cacheMap.getCacheDirectory());
                        outputDir.mkdirs();
                        String path = cacheMap.generateFileName(fromUri);
                        cacheMap.setPath(fromUri, path);
                        // start download
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                        downloadIntent.putExtra("com.ixsario.music.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // Tags the download with the cache name current at this moment. The
                        // receivers compare the tag with currentFilename when the outcome arrives,
                        // to tell whether another cache became current in between.
                        downloadIntent.putExtra("com.ixsario.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloadIntent.putExtra("com.ixsario.music.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        // The overwrite argument only decides whether the cache check above is
                        // skipped; the downloader receives false.
                        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                        // The downloader receives text/html in its list of content types to
                        // refuse.
                        unacceptableMIMETypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.ixsario.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
                        startService(downloadIntent);
                        // Added after the downloader starts; the receivers look up the outcome by
                        // this URI to decide whether it releases the foreground count.
                        addPendingDownload(fromUri);
                        result = true;
                    }
                }
            }
        }
        // No outcome will arrive for a track already in the cache or a refused download.
        if (!isPending(fromUri) && --activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return result;
    }

    /**
     * Saves without checking for changes; only a save of the same name already in flight stops it.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Built on first use with the "audio_cache" channel. It is ongoing and alerts only once, so
     * repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so adding the same URI twice keeps a single entry; the DOWNLOADING handler adds URIs
     * again this way.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles the downloader's outcomes. An outcome is processed when its cache tag equals
     * currentFilename, or when the current map reports the URI as downloaded. Final outcomes
     * release the foreground count only for URIs that were pending or belong to the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int notificationId = R.id.audio_download_notification;
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ixsario.music.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.ixsario.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean process = isCurrent || cacheMap.isDownloaded(fromUri);
                    if (process) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Puts the URI back in the pending set, so its final outcome counts
                        // against activeDownloads.
                        addPendingDownload(fromUri);
                        Intent pathIntent = new Intent();
                        pathIntent.setAction(FILTER_DOWNLOADING);
                        pathIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        pathIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        pathIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(pathIntent);
                    }
                }
            }
            if ("com.ixsario.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean process = isCurrent || cacheMap.isDownloaded(fromUri);
                    if (process) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Pins the track before setting it DOWNLOADED, so the pin is in place when
                        // the status change is broadcast.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {}
                            }
                        }
                        // Read before the URI is removed below, because removal makes isPending
                        // false.
                        boolean wasInForeground = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When this drops the count to zero, the changed map is saved before the
                        // foreground notification goes away.
                        if (wasInForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the tag names a different cache, whether or not the block
                    // above ran. AudioCacheUpdater then records the path in that cache, and the
                    // name, key and path must all be non-empty.
                    if (!isCurrent) { // if not current, update the cache in case it gets loaded later
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.ixsario.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first, autoplay ones included,
                                // and then the cache name, key and path are set explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixsario.music.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.ixsario.music.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixsario.music.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress is shown only for processed downloads and does not change the map or the
            // counter.
            if ("com.ixsario.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean process = isCurrent || cacheMap.isDownloaded(fromUri);
                    if (process) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long size = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The text shows only what follows the last '/' or, failing that, the last
                        // '\'. For example, "/d/audio_cache/a.mp3" gives "a.mp3", and a path with
                        // neither separator is shown whole.
                        if (path == null) path = "";
                        // show only the file name part of the path
                        String filename = path;
                        int ix = path.lastIndexOf('/');
                        if (ix < 0) {
                            ix = path.lastIndexOf('\\');
                        }
                        if (ix >= 0) {
                            filename = path.substring(ix+1);
                        }
                        NotificationCompat.Builder dlBuilder = getNotificationBuilder();
                        dlBuilder.setContentText(filename);
                        // Both byte counts are cast to int, so the bar is only meaningful for
                        // files below 2^31 bytes. A missing total gives 0.
                        dlBuilder.setProgress((int) size, (int) progress, false);
                        Notification dlNotification = dlBuilder.build();
                        notificationManager.notify(notificationId, dlNotification);
                    }
                }
            }
            // Unlike DOWNLOADED, the URI is removed from the pending set only when it releases the
            // foreground count. The pin state is left unchanged.
            if ("com.ixsario.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean process = isCurrent || cacheMap.isDownloaded(fromUri);
                    if (process) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasInForeground = isCurrent || isPending(fromUri);
                        if (wasInForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // When the downloader supplies a message, it is sent in EXTRA_FILE; otherwise a
            // generic error with an empty EXTRA_FILE is sent. The URI itself is not included in
            // either error broadcast.
            if ("com.ixsario.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean process = isCurrent || cacheMap.isDownloaded(fromUri);
                    if (process) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(FILTER_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean wasInForeground = isCurrent || isPending(fromUri);
                        if (wasInForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The load result comes back through AudioCacheLoaderReceiver, which clears loadingFilename.
     * Starting the queued name also clears the queue, so the saver receiver will not start it a
     * second time.
     */
    final void load(String filename) {

        if (filename != null && filename.length() > 0
            && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A null URI or a missing set both count as not pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns true once the key is in the cache, even if the path is empty or the background
     * deletion later fails. A missing file is unpinned and marked READY at once, with no
     * broadcast. An existing file is deleted by FileDeleteTask, whose callback unpins it and
     * broadcasts DELETED, or broadcasts an error.
     */
    public final boolean delete(final String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Deletion is gated by the same network policy as downloading.
                if (NetworkPolicy.isAllowed()) {
                    if (cacheMap.isInCache(fromUri)) {

                        final String path = cacheMap.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            cacheMap.setPinned(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleteTask.execute(path);
                            } else {
                                cacheMap.setPinned(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Detaches the named cache if it is the current one; its map stays registered for a save
     * in progress.
     */
    final void unloadCache(String filename) {
        // The name must not be null.
        if (filename.equals(currentFilename)) {
            currentFilename = "";
        }
    }

    /** Where the track's playback resumes; only a track in the cache keeps one. */
    final void setResumePosition(String key, int position) {
        if (cacheMap != null && cacheMap.isInCache(key)) {
            // getItem is reached only after isInCache has confirmed the key.
            cacheMap.getItem(key).resumePosition = position;
        }
    }

    /**
     * This and the wrappers below forward to the current map and fall back to neutral values
     * (nothing done, false, "" or an empty item) once onDestroy has cleared it.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }


    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progressPercent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progressPercent);
        }
    }

    /**
     * Handles loader outcomes in two modes. A merge-and-delete load folds another file's map into
     * the current cache and removes that file. A plain load of the current name makes that map
     * current. Failures are reported only for the load in flight, and merge failures are never
     * broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsario.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixsario.music.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean ok = false;
                        // A file cannot be merged into itself, so the current name is skipped and
                        // nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherCache = AudioCacheService.getCacheMap(filename);
                            if (otherCache != null) {
                                // The loaded map takes over both listeners before it becomes
                                // current, so its deletions and status changes reach this service.
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = mapStatusListener;
                                /* merge data from current cache */
                                if (otherCache != cacheMap && cacheMap != null) {
                                    // The current map's data is merged into the loaded map, and
                                    // then the loaded map becomes current under the current name.
                                    otherCache.mergeFrom(cacheMap);
                                }
                                /* the merged cache becomes the current one */
                                cacheMap = otherCache;
                                registerCache(currentFilename, cacheMap);
                                /* delete the file the merged cache was loaded from */
                                File cacheFile = getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    /* don't wait for the file to be deleted */
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                }
                                            });
                                    task.execute(cachePath);
                                }
                                // The file is marked not found and dropped from the registry, so
                                // it is not merged or handed out again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 &&
                                        caches != null) {
                                    caches.remove(filename);
                                }
                                ok = true;
                            }
                        }
                        if (ok) {
                            // Marks the merged map as unsaved, so the next saveIfChanged writes it
                            // under the current name.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Adopts the map registered under this name and merges the previous map
                        // into it. loadingFilename is cleared only afterward, so if
                        // setCurrentFilename finds no map, its load call for this same name is
                        // refused.
                        setCurrentFilename(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        // Another file's map stays registered under its name until it is made
                        // current; the load is over, so the file can be loaded again.
                        loadingFilename = "";
                    }
                }
            }
            // Only a cancel for the load in flight is broadcast, and clearing the name allows a
            // new load of that file.
            if ("com.ixsario.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge-and-delete load, the file is only marked not found: no broadcast, and
            // loadingFilename is left as it was.
            if ("com.ixsario.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixsario.music.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            // Errors from merge-and-delete loads are not broadcast.
            if ("com.ixsario.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixsario.music.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Only outcomes for savingFilename count; a stale save of another name is ignored. Each
     * counted outcome clears savingFilename and starts the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsario.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Taking the start time rather than the current time keeps a change made
                    // during the save counted as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(FILTER_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Starts the queued load now that no save is running.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.ixsario.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.ixsario.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of AudioCacheUpdater runs started for downloads tagged with another cache.
     * A successful update broadcasts DOWNLOADED whether or not the key was pending; every outcome
     * releases the foreground count only for a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsario.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixsario.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixsario.music.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay is read from the updater's broadcast, not from the original
                    // download intent.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Read before removal, as in the downloader receiver.
                    boolean wasInForeground = isPending(key);
                    if (wasInForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.ixsario.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixsario.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasInForeground = isPending(key);
                    if (wasInForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixsario.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixsario.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasInForeground = isPending(key);
                    if (wasInForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so no worker outcome changes state during teardown. Any
     * unsaved changes are saved next while cacheMap is still set, because startSaver needs the
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after the service is gone, so it is detached
            // from this instance's listeners.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new AudioBinder wrapping this instance. Returning true from onUnbind asks
     * the platform to call onRebind when a client binds again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Carries the name of the load or save that was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent pathIntent = new Intent();
        pathIntent.setAction(FILTER_CANCELLED);
        pathIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pathIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(pathIntent);
    }

    /**
     * Shared by the downloader receiver and the updater receiver; the path is the one reported by
     * the worker.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent pathIntent = new Intent();
        pathIntent.setAction(FILTER_DOWNLOADED);
        pathIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pathIntent.putExtra(EXTRA_FROM_URI, fromUri);
        pathIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(pathIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent pathIntent = new Intent();
        pathIntent.setAction(FILTER_DELETED);
        pathIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pathIntent.putExtra(EXTRA_FROM_URI, fromUri);
        pathIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(pathIntent);
    }

    /**
     * Sent with an empty EXTRA_FILE, so listeners cannot tell which file failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(FILTER_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Puts the key in EXTRA_FILE and the readable text in EXTRA_ERROR_MESSAGE, unlike the
     * downloader error path, which sends its text in EXTRA_FILE.
     */
    final void broadcastErrorFor(String filename, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(FILTER_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorIntent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent pathIntent = new Intent();
        pathIntent.setAction(FILTER_LOADED);
        pathIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pathIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(pathIntent);
    }

    /**
     * With no map registered under the name, a new empty map is made current and registered, and a
     * load is started; the previous map is not merged. Otherwise the registered map takes the
     * listeners and, when autoDownload is true, absorbs the previous map's data before it becomes
     * current. Example: with "b" registered and "a" current, setCurrentFilename("b", true) merges
     * a's data into b's map.
     */
    final void setCurrentFilename(String filename, boolean autoDownload) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // current cache doesn't exist
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCache(filename, cacheMap);
            // try to load it from storage
            load(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            if (autoDownload) {
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set last; the load above is tagged with its own argument and does not depend on this
        // field.
        currentFilename = filename;
    }

}
