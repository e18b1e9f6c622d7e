/*
 * Opens the first given uri with MediaMetadataRetriever in the background and turns what it reads
 * into a TrackInfo through TrackInfo.read. It hands that TrackInfo, or null when the source could
 * not be opened, to the callback on the main thread.
 */
package com.ixsario.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the artist, album and year of a track file, local or on a server, given its uri. */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The variant with headers is the one that opens http uris on every supported version.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // TrackInfo.read runs while the retriever is still open; the finally block releases it
            // only afterwards.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The reader refuses a source it cannot open or parse: nothing could be read.
            return null;
        } finally {
            try {
                // Released on success and on failure alike, as this runs in finally.
                retriever.release();
            } catch (IOException e) {
                // Releasing only frees the reader; the tags are already read.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback receives null when nothing could be read, so it must handle a missing
        // TrackInfo.
        callback.onTrackInfo(info);
    }
}
