/*
 * Checks the Track info action (menu group 6). Choosing a row first shows a progress dialog while
 * a MetadataTask runs; once the Host settles, an info dialog shows the title, tags, description
 * and station lines, and hides each field that has no value. Tags come from
 * ShadowMediaMetadataRetriever, keyed by URI, or, for asset tracks, by the key DataSource's
 * descriptor transform returns. The tests also cover cancelling, rotation and a station whose page
 * failed. The last test calls MetadataFetcher directly against a local HttpServer to check the
 * error codes it reports.
 */
package com.ixsario.music;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform line separator, so the expected texts are built
     * with it.
     */
    private static final String SEP = System.lineSeparator();

    private Host host;
    private Audio588098 activity;
    private String[] titles;

    @Before
    public void start() throws Exception {
        host = new Host();
        activity = host.start();
        // The titles are indexed by playlist row: 0 is the asset, 1 the file and 2 the live
        // stream.
        titles = activity.getResources().getStringArray(R.array.Audio588098_track_titles);
    }

    /** Context menu "Track info" on a row, as the activity handles it. */
    private void askTrackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden view, so assertNull checks that a field is hidden, not that it
        // is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void fileTrackShowsTheTagsTheReaderReports() throws Exception {
        String uri = "http://localhost:8089/media/track1.wav";
        // The shadow's metadata is static, so entries from earlier tests are cleared first.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada Lark");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Early Hours");

        askTrackInfo(1);
        // The progress dialog appears before the lookup has run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals("Ada Lark", text(info, R.id.artist_text));
        assertEquals("Early Hours", text(info, R.id.album_text));
        // No year was registered, so both the year value and its heading are hidden.
        assertNull(text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
    }

    @Test
    public void assetTrackIsReadThroughItsDescriptorOrShowsItsTitleWhenItCannotBeOpened() throws Exception {
        // Every descriptor maps to the key "chime.wav", so the year registered under that key is
        // what the asset lookup reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime.wav");
        ShadowMediaMetadataRetriever.addMetadata("chime.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        askTrackInfo(0);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("2024", text(info, R.id.year_text));
        info.dismiss();

        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // A folder that does not exist, so the asset cannot be opened; the lookup should fall back
        // to the title with an empty year.
        playlist.folder = "missing";
        askTrackInfo(0);
        host.settle();
        // Robolectric's showDialog prepares a dialog only when it creates it: check what it would show
        assertTrue(info.isShowing());
        assertEquals(titles[0], activity.trackTitle);
        assertEquals("", activity.trackYear);
    }

    @Test
    public void liveStreamShowsTheSongAndStationStatusFromItsPage() throws Exception {
        askTrackInfo(2);
        host.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        // The station's song title follows the track title after one blank line.
        assertEquals(titles[2] + SEP + SEP + "Sunrise Set, Part 2", text(info, R.id.title_text));
        assertEquals("Station is online" + SEP + "Listeners: 12 (9 unique)" + SEP + "Peak listeners: 40" + SEP
                + "Maximum listeners: 100" + SEP + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(activity.getResources().getStringArray(R.array.Audio588098_track_descriptions)[2],
                text(info, R.id.description_text));
    }

    @Test
    public void openDialogSurvivesARotation() throws Exception {
        askTrackInfo(2);
        host.settle();
        String shoutcast = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);

        // Recreating the activity stands in for a rotation; the dialog must come back showing and
        // with the same text.
        host.controller.recreate();
        host.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[2] + SEP + SEP + "Sunrise Set, Part 2", text(info, R.id.title_text));
        assertEquals(shoutcast, text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingCancelsTheLookupAndNothingPendingShowsTheError() throws Exception {
        askTrackInfo(1);
        // Kept before cancelling so the test can still check the task after the activity lets it
        // go.
        MetadataTask task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // what Dialog.cancel() delivers, called at once so the lookup cannot finish first
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        host.settle();

        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);

        // Dialog 3 is shown with no lookup result pending, so the app shows the error toast
        // instead of an info dialog.
        activity.showDialog(3);
        host.settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void stationWhosePageFailedIsNotAskedAgain() throws Exception {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Nothing listens on port 1, so fetching the station page fails.
        playlist.getItem(2).uri = "http://localhost:1/live";

        askTrackInfo(2);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[2], text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The page URL keeps the host and port and replaces the path with /7.html.
        assertEquals("http://localhost:1/7.html", activity.lastHtmlUrl);
        info.dismiss();

        askTrackInfo(2);
        // A second request starts no task: the failed station is not fetched again and the dialog
        // opens at once.
        assertNull(activity.trackInfoTask);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fetcherReportsPagesItCannotReadAndServersThatRefuse() throws Exception {
        // A one-element array lets the handler read whichever page the test sets later.
        String[] page = new String[1];
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String station = "http://localhost:" + server.getAddress().getPort();
        List<String> reports = new ArrayList<>();
        MetadataFetcher fetcher = new MetadataFetcher(new MetadataFetcher.Listener() {
            @Override
            public void onMetadata(ShoutcastInfo metadata) {
                reports.add(metadata.getSongTitle());
            }

            @Override
            public void onError(String url, int code) {
                reports.add(url + " " + code);
            }
        });

        try {
            // The page is swapped between fetch calls, so each call must have read its page before
            // the next assignment.
            page[0] = "<html><body>12,1,40,100,9,128</body></html>";
            fetcher.fetch(station + "/live");
            page[0] = "<html><body>12,1,40,100,many,128,Song</body></html>";
            fetcher.fetch(station + "/live");
            fetcher.fetch("http://localhost:1/live");
        } finally {
            server.stop(0);
        }

        // The page with six fields and the page with the non-numeric field are both reported with
        // -3; the refused connection is reported with -1. Only error reports are expected, no
        // metadata.
        assertEquals(List.of(station + "/7.html -3", station + "/7.html -3", "http://localhost:1/7.html -1"), reports);
    }
}
