/*
 * Robolectric tests of how Audio588098_PlaylistManager obtains the screen's playlist and records
 * its status in shared preferences. A first start expands the list's link into five titles and
 * saves them to FILE. A later start loads that file unless it is stale, or unless the saved status
 * says the list was only expanded. Other tests cover the error and cancel statuses, started by
 * intents sent directly to the manager. They also cover a round trip through Playlist.PlaylistFile
 * and PlaylistExpander's dropping of unreachable links and its cancel.
 */
package com.ixsario.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio588098_playlist.json";
    /**
     * These are the titles the start-up list yields once its linked playlist has been expanded.
     */
    private static final List<String> EXPANDED = Arrays.asList("Chime", "Morning Walk", "Station Live", "Evening Tune", "Night Song");
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    static List<String> titles(Audio588098 activity) {
        List<String> titles = new ArrayList<>();
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        // The titles come from the adapter's playlist, which is what the screen shows.
        Playlist playlist = ((AudioListAdapter) list.getAdapter()).playlist;
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }

    private PlaylistManagerStatus status() {
        return Audio588098_PlaylistManager.readStatus(host.app);
    }

    private void stop() throws Exception {
        // Everything the pause and stop start is settled before a test rewrites the file, so no
        // pending work replaces the edit.
        host.controller.pause().stop();
        host.settle();
    }

    /** Saves the file with one title changed, so a list that shows it came from the file. */
    private void changeSavedTitle(long age) throws Exception {
        // The edit also sets the first timestamp to the current time minus age, so a test controls
        // how old the file appears; an age of 0 makes it current.
        String json = new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8)
                .replace("Night Song", "Saved Song")
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - age));
        Files.write(file().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsTheLinkAndSavesThenTheNextStartLoadsTheFile() throws Exception {
        Audio588098 activity = host.start();
        assertEquals(EXPANDED, titles(activity));
        assertTrue(file().exists());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        // other components read the status under the name the manager gives
        assertEquals("SAVED", host.app.getSharedPreferences(Audio588098_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));

        stop();
        // The changed title can only appear if the next start reads the file instead of expanding.
        changeSavedTitle(0);
        host.controller.destroy();
        assertEquals("Saved Song", titles(host.start()).get(4));
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception {
        host.start();
        stop();
        // A file 25 hours old is not used and the link is expanded again, while age 0 loads the
        // file, so the limit lies below 25 hours.
        changeSavedTitle(25L * 3600 * 1000);
        host.controller.destroy();
        assertEquals(EXPANDED, titles(host.start()));
    }

    @Test
    public void anUnreadableFileEndsInErrorLoading() throws Exception {
        Files.write(file().toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
        // A LOAD of a file that does not parse ends in ERROR_LOADING.
        host.app.startService(new Intent("com.ixsario.music.Audio588098.PlaylistManager.action.LOAD", null, host.app, Audio588098_PlaylistManager.class)
                .putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", FILE));
        host.settle();
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
    }

    @Test
    public void refreshShowsTheProgressIndicatorUntilExpanded() throws Exception {
        Audio588098 activity = host.start();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item has an action view only while an expansion is under way.
        assertNull(refresh.getActionView());
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, titles(activity));
    }

    @Test
    public void restartReexpandsAfterExpandedAndReloadsAfterSaved() throws Exception {
        Audio588098 activity = host.start();
        android.content.SharedPreferences prefs = host.app.getSharedPreferences("com.ixsario.music.Audio588098.PlaylistManager", 0);
        stop();
        changeSavedTitle(0);
        // The status is forced to SAVED, so the restart must reload the file and show the changed
        // title.
        prefs.edit().putString("STATUS", PlaylistManagerStatus.SAVED.name()).commit();
        host.controller.restart().start().resume();
        host.settle();
        assertEquals("Saved Song", titles(activity).get(4));

        stop();
        changeSavedTitle(0);
        // With the status EXPANDED, the restart expands again and ignores the edited file.
        prefs.edit().putString("STATUS", PlaylistManagerStatus.EXPANDED.name()).commit();
        host.controller.restart().start().resume();
        host.settle();
        assertEquals(EXPANDED, titles(activity));
    }

    @Test
    public void failedAndCancelledRequestsEndInTheirStatus() throws Exception {
        // An empty file name makes the save fail.
        Intent save = new Intent("com.ixsario.music.Audio588098.PlaylistManager.action.SAVE", null, host.app, Audio588098_PlaylistManager.class)
                .putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", "");
        host.app.startService(save);
        host.settle();
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());

        // An EXPAND sent with no extras ends in ERROR_EXPANDING.
        host.app.startService(new Intent("com.ixsario.music.Audio588098.PlaylistManager.action.EXPAND", null, host.app, Audio588098_PlaylistManager.class));
        host.settle();
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());

        // a CANCEL that arrives while the load waits wins over its result
        Intent load = Audio588098_PlaylistManager.createLoadIntent(host.app, FILE);
        host.app.startService(load);
        host.app.startService(new Intent("com.ixsario.music.Audio588098.PlaylistManager.action.CANCEL", null, host.app, Audio588098_PlaylistManager.class));
        // pump() only delivers the two commands; background tasks and the main looper do not run,
        // so the load has not finished when the status is read.
        host.services.pump();
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        assertFalse(Audio588098_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void aSavedPlaylistReadsBackAsTheSamePlaylist() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "id";
        builder.name = "name";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.folder = "sounds";
        builder.order = Playlist.PlaylistOrder.SHUFFLE;
        builder.className = "c";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.settings = Collections.singletonMap("a", "1");
        builder.extras = Collections.singletonMap("b", "2");
        builder.setTracks(new String[] { "x.wav", "http://h/y" }, new String[] { "X", "Y" },
                new String[] { "dx", null }, new String[] { "ASSET", "FILE" });
        Playlist saved = builder.build();
        saved.items.get(1).artist = "Artist";
        // The playlist is written to the same private file the manager uses, then read back
        // through PlaylistFile.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file()))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, FILE);
        Playlist read = new Playlist(file, host.app);
        // Reading finishes in COMPLETED and gives the file a timestamp from within the last
        // minute.
        assertEquals(Playlist.PlaylistFile.FileState.COMPLETED, file.state);
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
        // Besides isSame, every stored field is compared one by one, so a field the format loses
        // fails the test.
        assertTrue(read.isSame(saved));
        assertEquals(Arrays.asList(saved.name, saved.source, saved.folder, saved.order, saved.className, saved.repeatMode,
                saved.expandState, saved.items, saved.shuffleOrder, saved.settings, saved.metadata, saved.defaults, saved.extras),
                Arrays.asList(read.name, read.source, read.folder, read.order, read.className, read.repeatMode,
                read.expandState, read.items, read.shuffleOrder, read.settings, read.metadata, read.defaults, read.extras));
    }

    @Test
    public void expandingDropsAnUnreachableLinkAndStopsWhenCancelled() {
        // The first entry is a plain file. The second links to a port with nothing behind it, and
        // the third links to a playlist that the stub server serves.
        String[] types = { "FILE", "PLAYLIST", "PLAYLIST" };
        String[] files = { "http://localhost:8089/media/track1.wav", "http://localhost:1/gone.m3u", "http://localhost:8089/media/more.m3u" };
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .addTracks(files, new String[] { "A", "B", "C" }, new String[3], types);
        Playlist expanded = expander.build();
        // The unreachable link is dropped and the third link is replaced by the two tracks it
        // lists, so the result has three items.
        assertEquals(Arrays.asList("A", "Evening Tune", "Night Song"),
                Arrays.asList(expanded.items.get(0).title, expanded.items.get(1).title, expanded.items.get(2).title));
        assertEquals("http://localhost:8089/media/track3.wav", expanded.items.get(2).uri);
        assertEquals(Playlist.PlaylistBuilder.ExpandState.EXPANDED, expanded.expandState);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name")
                .addTracks(files, new String[] { "A", "B", "C" }, new String[3], types);
        // Cancelling before build() makes build() return null.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }
}
