/*
 * Reads tags from an asset's file descriptor on MetadataTask's background thread. It hands the
 * resulting TrackInfo, or null when the source cannot be parsed, to the callback in onPostExecute.
 */
package com.ixsario.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset track through its descriptor (an asset has no
 * path the reader could open). The task closes the descriptor it is given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so the task expects execute to be given exactly one.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The asset lies inside the APK, so the reader gets its offset and length there.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The reader refuses a source it cannot parse: nothing could be read.
            return null;
        } finally {
            try {
                // Release comes before close in the same try, so an IOException from close can
                // never keep the retriever from being released.
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                // Closing only frees the reader and the descriptor; the tags are already read.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
