package com.ixsario.music;

/** SKELETON ([info] issue fills it). */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    public FileMetadataTask(TrackInfoCallback callback) {
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return null;
    }
}
