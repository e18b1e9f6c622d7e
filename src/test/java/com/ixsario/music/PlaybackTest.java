/*
 * Robolectric tests of playback driven through the screen: row taps, buttons, options and context
 * menus, and the seek bar, checked against AudioService's state and the views. Host gives every
 * source a 30 second track, and elapse() advances the main looper's clock so that progress,
 * preparation delays and track completion happen in fake time. The list the screen builds has four
 * rows: Chime at 0, Morning Walk at 1 and Station Live at 2. The last test exercises Playlist's
 * next and previous logic directly, with no screen.
 */
package com.ixsario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio588098 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);   // the list comes straight from the arrays
        activity = host.start();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The item id carries the list position and the group id carries the action, the two values
     * onContextItemSelected reads.
     */
    private void contextItem(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private void elapse(int seconds) throws Exception {
        // Advancing the looper's clock runs the timers due in that span, such as position updates
        // and completion; settle() then handles any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The row must be laid out, because findViewByPosition returns null for a position that is not
     * on screen.
     */
    private String rowState(int position) {
        android.support.v7.widget.RecyclerView recycler = activity.findViewById(R.id.recycler);
        View row = recycler.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.player_state)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItAndPauseBlinksTheTime() throws Exception {
        activity.onItemClick(1);
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Morning Walk", host.audioService.getCurrentItem().title);
        assertEquals("Morning Walk", text(R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's maximum is the duration that Host's media info gives.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Playing", rowState(1));
        // Only the current row shows a state, so the other rows stay blank.
        assertEquals("", rowState(0));
        elapse(2);
        // Two seconds of fake time move the current time to 0:02.
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals("Paused", rowState(1));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time toggles its visibility, so 500 ms later it must differ
        // from the value read here.
        boolean visible = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(visible == shown(R.id.time_current));

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Play resumes from the position kept during the pause.
        assertEquals("0:02", TimeFormat.format(host.audioService.getCurrentPosition()));
    }

    @Test
    public void aPauseWhileTheTrackPreparesKeepsItPausedUntilPlay() throws Exception {
        // The second value is the preparation delay in milliseconds, so the track stays in
        // Preparing for one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 1000));
        activity.onItemClick(1);
        host.settle();
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        // The pause arrives while the track is still preparing.
        click(R.id.pause);
        elapse(2);
        // Once preparation ends, the track stays paused instead of starting.
        assertTrue(host.audioService.isPrepared());
        assertTrue(host.audioService.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        elapse(2);
        // The position has not moved, which confirms nothing played while paused.
        assertEquals("0:00", TimeFormat.format(host.audioService.getCurrentPosition()));
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void nextPreviousSeekAndStop() throws Exception {
        activity.onItemClick(1);
        host.settle();
        // From row 1, next gives row 2, a stream; two steps back from there lead to row 0, a file.
        click(R.id.next);
        assertEquals("Station Live", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isStreaming());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Chime", host.audioService.getCurrentItem().title);
        assertFalse(host.audioService.isStreaming());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user-made change to the seek bar seeks the player to 12000 ms, shown as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        assertEquals(12000, host.audioService.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(host.audioService.isStopped());
        // Stop clears the title and resets the time.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextOnlyMovesTheSelectionWhileTheServiceHasAnotherPlaylist() throws Exception {
        Playlist other = new Playlist.PlaylistBuilder(host.app).build();
        other.id = "other";
        // The service is given a playlist that is not the screen's own.
        host.audioService.setPlaylist(other);
        Playlist own = ((AudioListAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        click(R.id.next);
        // Next moves only the screen's own selection, to index 0, and the service is left stopped.
        assertEquals(0, own.getCurrentIndex());
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceBound() throws Exception {
        // The first screen is destroyed so that a second one starts with the extra.
        host.controller.pause().stop().destroy();
        // The extra is a list position; its track plays once the screen is bound to the service.
        activity = host.start(new Intent(host.app, Audio588098.class).putExtra("AutoPlayTrack", 2));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Station Live", host.audioService.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenus() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is saved in the screen's preferences under PLAYLIST_MODE.
        assertEquals("SHUFFLE", host.app.getSharedPreferences("com.ixsario.music.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        Playlist service = host.audioService.getPlaylist();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.order);
        // The shuffle order is a permutation of the four row indices.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(service.shuffleOrder));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Each press of repeat moves the mode one step through OFF, then ONE_TRACK, then
        // ALL_TRACKS, then back to OFF, with a matching toast.
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService.getRepeatMode());
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu's check marks are refreshed from the current modes before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void atTheEndOfTheLastTrackRepeatAllWrapsToTheFirst() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onItemClick(3);
        host.settle();
        // 31 seconds pass a 30 second track, so it completes and repeat-all moves from the last
        // row to row 0.
        elapse(Host.TRACK_MILLIS / 1000 + 1);
        assertEquals("Chime", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void shareTellsWhatIsPlayingWithItsLink() throws Exception {
        activity.onItemClick(1);
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title followed by the track's link.
        assertEquals("Listening to Morning Walk http://localhost:8089/media/track1.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(4, 0);
        share = shadowOf(activity).getNextStartedActivity();
        // For row 0 the text carries the title alone, with no link.
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuPlayPauseRewindStop() throws Exception {
        // The result of each group id on row 1 is checked by the state asserted after it.
        contextItem(14, 1);
        assertTrue(host.audioService.isPlaying());
        elapse(3);
        contextItem(16, 1);
        assertTrue(host.audioService.isPaused());
        contextItem(18, 1);
        assertEquals(0, host.audioService.getCurrentPosition());
        contextItem(17, 2);   // not the current track: nothing happens
        assertTrue(host.audioService.isPaused());
        contextItem(17, 1);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void aTrackThePlayerCannotPrepareShowsTheError() throws Exception {
        // Preparing this source throws, so the service ends stopped and the title view shows the
        // error text with the track's name.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/media/track1.wav"), new java.io.IOException("bad"));
        activity.onItemClick(1);
        host.settle();
        assertTrue(host.audioService.isStopped());
        assertEquals(activity.getString(R.string.error_unable_to_play, "Morning Walk"), text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndOrder() {
        // A null context is enough to build a playlist from plain arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.setTracks(new String[] { "a", "b", "c" }, new String[3], new String[3], new String[] { "FILE", "FILE", "FILE" });
        Playlist playlist = builder.build();
        // Index 2 is the last of three tracks.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));   // OFF stops after the last
        // A manual next wraps from the last track to index 0 even with repeat OFF, and previous
        // from 0 wraps back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track repeats itself and the index stays 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(1, 0, 2);
        // With the shuffle order [1, 0, 2], index 0 sits at shuffle position 1. Next goes to
        // position 2, index 2. Completing it under ALL_TRACKS wraps to position 0, index 1, and
        // previous from there wraps back to index 2.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }
}
