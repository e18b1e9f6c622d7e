/*
 * Bundles the artist, album and year tags, which read pulls from a MediaMetadataRetriever.
 */
package com.ixsario.music;

import android.media.MediaMetadataRetriever;

/** The tags of one track that the info dialog shows; a field is null when the track has no such tag. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a reader whose data source is already set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the track lacks, so each field can be null
        // independently of the others.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the retriever's string and is not parsed.
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
