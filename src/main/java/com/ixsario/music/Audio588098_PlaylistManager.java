/*
 * Background IntentService that loads, expands and saves playlists, handling one intent at a time
 * on its worker thread. It publishes progress in two ways. Each status change is written to
 * private SharedPreferences under "STATUS", where readStatus and the isX helpers can poll it, and
 * results go out as local broadcasts. LOAD reads a PlaylistFile, checks its age and hands the
 * Playlist to AudioService. EXPAND builds a larger playlist from the static current one plus
 * string-array resources named in extras, optionally saving it, and SAVE writes the current
 * playlist. CANCEL is caught in onStartCommand so that it can flag the work already running.
 */
package com.ixsario.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixsario.music.Playlist.PlaylistExpander;
import com.ixsario.music.Playlist.PlaylistExpander.ExpandState;
import com.ixsario.music.Playlist.PlaylistFile;
import com.ixsario.music.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588098_PlaylistManager extends IntentService {

    final private static String PREFERENCES_NAME = "com.ixsario.music.Audio588098.PlaylistManager";

    /**
     * Static, so it is shared by every instance and by the static accessors. It is replaced only
     * after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and change them from the main thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared on this instance. Later LOAD and EXPAND
     * intents handled by the same instance therefore end as cancelled, while SAVE does not check
     * the flag.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts read this field rather
     * than the preferences.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio588098_PlaylistManager() {
        super("Audio588098_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent that
     * lacks this extra defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixsario.music.Audio588098.PlaylistManager.action.LOAD", null, context, Audio588098_PlaylistManager.class);
        intent.putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixsario.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on every failure and leaves the reason in the status: NOT_FOUND, ERROR_LOADING
     * or STALE. A read that was cancelled sets no status here, so the status stays LOADING until
     * onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, playlistFilename);
                if (!playlistFile.isCancelled() && (playlistFile.state != FileState.FAILED)) {
                    long age = (now - playlistFile.timestamp);
                    // Example: with maxAge 86400000 and a file written 25 hours ago, age is
                    // 90000000, which exceeds maxAge, so the result is STALE. A timestamp in the
                    // future (negative age) is treated as stale too.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.state == FileState.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string always comes from
     * setStatus via name(), so valueOf gets a matching enum constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The name the status is stored under, for other components to read it.
     */
    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes into app-private storage through openFileOutput, replacing any existing file of that
     * name. On success it sets SAVED and sends PLAYLIST_SAVED with the filename. A null playlist,
     * a null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
                (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // The WRITING state lets onDestroy and onStartCommand see that a write is in
                    // progress.
                    playlistFile.state = FileState.WRITING;
                    DataOutputStream dos = null;
                    try {
                        try {
                            dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                            playlistFile.write(dos);
                            playlistFile.state = FileState.COMPLETED;
                        } catch (IOException exception) {
                            // The file is marked FAILED before the exception is rethrown, so its
                            // state matches the outcome even though the finally block still runs.
                            playlistFile.state = FileState.FAILED;
                            throw exception;
                        }
                    } finally {
                        // The stream is flushed and closed even when the write or the flush fails;
                        // an IOException from either also reaches the outer catch.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                    return;
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            } else {
                return;
            }
        }
        // invalid arguments and failed writes both end up here
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistManagerStatus newStatus) {
        // The field is updated before the preferences, because broadcastError and the NOT_LOADED
        // broadcast read this field. commit() writes synchronously, so a component polling
        // readStatus right after sees the new value.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the status that callers set just before calling, which tells
     * receivers which failure occurred. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers that wait on isLoading also wait for an
     * expansion to finish.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return ((status == PlaylistManagerStatus.LOADING) ||
                (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return ((status == PlaylistManagerStatus.SAVING) ||
                (status == PlaylistManagerStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; all of them go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished read or write is marked CANCELLED so that the worker stops, except while
        // the status is SAVING, so that a save in progress is allowed to complete.
        if ((status != PlaylistManagerStatus.SAVING) &&
                (playlistFile != null) &&
                ((playlistFile.state == FileState.READING) ||
                        (playlistFile.state == FileState.WRITING))) {
            playlistFile.state = FileState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.state == ExpandState.PENDING) ||
                        (playlistExpander.state == ExpandState.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixsario.music.Audio588098.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra("com.ixsario.music.PlaylistManager.extra.FILENAME");
                // Without the extra a file older than one day counts as stale; createLoadIntent
                // passes 0 to skip this check.
                long maxAge = intent.getLongExtra("com.ixsario.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A result is broadcast only if nothing was cancelled. Otherwise the load ends
                    // as CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled &&
                            ((playlistFile == null) || !playlistFile.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, just before
                            // PLAYLIST_LOADED is sent.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", filename);
                            bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        } else {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.STATUS", status.name());
                            bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ixsario.music.Audio588098.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // The static playlist is read once, so a later change to currentPlaylist does not
                // affect this expansion.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    Resources resources = null;

                    // All four array ids must be supplied, because the default 0 is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra("com.ixsario.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixsario.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixsario.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.ixsario.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.ixsario.music.PlaylistManager.extra.FILENAME");
                    // Saving after expansion requires the SAVE_AFTER_EXPANDING extra to be true
                    // and a filename other than the empty string.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.ixsario.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        expandedPlaylist = null;
                    } else if (originalPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                // The original playlist's settings, metadata, defaults and extras
                                // are handed to the builder, so the expanded playlist starts from
                                // them.
                                playlistExpander.settings = originalPlaylist.settings;
                                playlistExpander.metadata = originalPlaylist.metadata;
                                playlistExpander.defaults = originalPlaylist.defaults;
                                playlistExpander.extras = originalPlaylist.extras;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over a built playlist, which is then
                    // discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // The service is told about the expanded playlist, which becomes current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only after AudioService has been
                        // notified, and before the broadcast is sent.
                        currentPlaylist = expandedPlaylist;
                        bcastIntent.putExtra("com.ixsario.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist the error broadcast carries neither a filename
                    // nor an id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ixsario.music.Audio588098.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever playlist is current at the time the intent is handled; if there
                // is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixsario.music.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixsario.music.Audio588098.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent processes queued
        // intents one at a time, so a queued CANCEL would arrive only after the work it is meant
        // to stop. stopSelf then leads to onDestroy, which runs its own cancellation checks.
        if ((intent != null) && "com.ixsario.music.Audio588098.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is queued as well and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
