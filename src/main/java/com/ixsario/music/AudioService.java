/*
 * A started and bound service that owns at most one MediaPlayer, for the current track of its
 * Playlist. Start commands carry the player actions; a PLAY for a playlist other than the one held
 * fires the caller's load intent and waits until onPlaylistLoaded delivers that playlist.
 * startTrack releases the old player, chooses the source and prepares asynchronously; onPrepared
 * starts playback unless a pause came in between, and onCompletion asks the playlist for the next
 * track. Every state change is copied into playlist.playerState and broadcast locally, and the
 * static running field lets the playlist manager's hooks reach the live instance.
 */
package com.ixsario.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of its playlist with MediaPlayer and tells the screen what it does
 * through local broadcasts. Bound by the screen and started with the player actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.ixsario.music.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixsario.music.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixsario.music.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.ixsario.music.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.ixsario.music.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.ixsario.music.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.ixsario.music.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixsario.music.extra.PLAYLIST_LOAD_INTENT";

    /** The cache that the screen keeps its downloads in. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** The running service, which the playlist manager's hooks reach. */
    private static volatile AudioService running;

    /**
     * 0 while the playlist is the one the screen handed over; 1 once the playlist manager loaded
     * or expanded a newer version of it. The screen sets it back to 0 when it hands that over.
     */
    volatile int syncState;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True once the player has finished preparing; getDuration, getCurrentPosition and seekTo call
     * into the player only while it is true.
     */
    private boolean prepared;
    private boolean streaming;
    /** Set when playback paused for another app's sound, so it resumes when that ends. */
    private boolean shouldResume;
    /**
     * Kept from a PLAY for another playlist until that playlist arrives; a pendingTrackIndex of -1
     * is later corrected by play to the current or first track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            // Posted to the main looper, so playlistArrived changes the player and its fields on
            // the same thread as onStartCommand.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(loaded);
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = running;
        if (service != null && expanded != null && expanded.isSame(service.playlist)) {
            // Written on the caller's thread; syncState is volatile, so the main thread sees the
            // new value.
            service.syncState = 1;
        }
    }

    /** A PLAY that waited for this playlist plays now; otherwise the playlist held is outdated. */
    private void playlistArrived(Playlist loaded) {
        // The id match is checked first, so an awaited playlist replaces the one held and plays; a
        // matching isSame only marks the held playlist as outdated.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        } else if (loaded.isSame(playlist)) {
            syncState = 1;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra, the playlist's current index is used, or 0 when no
            // playlist is held yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: ask for it to be loaded, and play once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A load intent that can no longer be sent clears the wait, so the request
                        // is dropped; with no load intent at all, the wait stays set for a load
                        // started elsewhere.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to repeat the
        // last command.
        return START_NOT_STICKY;
    }

    /** Plays the track at index; the track already in the player resumes or goes on. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with 5 tracks, index 9 is out of range, so the current index is used if
            // valid, else 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // sameItem compares uris only, so a PLAY for the loaded track does not restart it. A
        // paused and prepared track resumes, a track paused while preparing goes back to Preparing
        // for onPrepared to start, and a playing or preparing one goes on. Only a Stopped state
        // falls through to startTrack.
        if (player != null && AudioItem.sameItem(currentItem, playlist.getItem(index))) {
            if (state == PlayerState.Paused && prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else if (state == PlayerState.Paused) {
                setState(PlayerState.Preparing);   // onPrepared starts it
            }
            if (state != PlayerState.Stopped) {
                return;
            }
        }
        startTrack();
    }

    /**
     * Prepares the playlist's current track: an asset from the app's assets, a downloaded track
     * from its cache file, anything else streamed from its URL.
     */
    private void startTrack() {
        // Releasing first keeps at most one MediaPlayer alive, and prepared stays false until the
        // new player is ready.
        release();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String downloaded = downloadedFile(item);
            streaming = false;
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one; for example,
                // folder "songs" and uri "a.mp3" open "songs/a.mp3".
                String name = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                // openFd gives a descriptor into the packaged app, so the player needs the asset's
                // offset and length; the descriptor is closed once setDataSource has returned.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (downloaded != null) {
                player.setDataSource(downloaded);
            } else {
                player.setDataSource(item.uri);
                // Only this branch sets streaming, which isStreaming reports.
                streaming = true;
            }
            // TRACK_CHANGED goes out before the Preparing state and the now-playing text, so
            // receivers learn of the new track first.
            broadcast(new Intent("com.ixsario.music.broadcast.TRACK_CHANGED"));
            setState(PlayerState.Preparing);
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // IOException covers a source that cannot be opened, and RuntimeException includes the
            // player's IllegalArgumentException and IllegalStateException. fail then stops
            // playback and broadcasts ERROR with the track's title.
            fail();
        }
    }

    /** The file of a track that the screen's cache holds as downloaded, or null. */
    static String downloadedFile(AudioItem item) {
        // Only the map registered under audio_cache.dat counts, and its path is used only while
        // the file still exists; otherwise the track streams from its URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (cache != null && cache.isDownloaded(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** A track that still prepares stays paused once it is prepared. */
    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void fail() {
        stop();
        Intent intent = new Intent("com.ixsario.music.broadcast.ERROR");
        // currentItem is set in startTrack before anything there can fail, so the message names
        // the track that was being prepared.
        intent.putExtra("com.ixsario.music.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, currentItem.title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Focus is requested as soon as the track is ready, even when it is going to stay paused.
        prepared = true;
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A pause during preparation leaves the track prepared but not started, and a later play
        // starts it through its prepared branch.
        if (state == PlayerState.Paused) {
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track the playlist's repeat mode and order choose the next one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            // With no next track, the player is released and Stopped is broadcast.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (shouldResume && state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            shouldResume = false;
        } else if (state == PlayerState.Playing) {
            pause();
            shouldResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.ixsario.music.broadcast.STATE_CHANGED");
        intent.putExtra("com.ixsario.music.extra.STATE", newState.name());
        intent.putExtra("com.ixsario.music.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.ixsario.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.ixsario.music.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared; otherwise the new position is also broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent("com.ixsario.music.broadcast.POSITION_CHANGED");
            intent.putExtra("com.ixsario.music.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The player is left alone, and the new playlist's playerState is only set at the next
        // state change.
        this.playlist = playlist;
    }

    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing from the network rather than from the assets or a downloaded file. */
    public boolean isStreaming() {
        // False whenever no player exists, even if the last track streamed.
        return player != null && streaming;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return (currentItem != null && state != PlayerState.Stopped) ? currentItem.title : "";
    }

    /** The track in the player. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }
}
