package com.ixsario.music;

import android.content.res.AssetFileDescriptor;

/** SKELETON ([info] issue fills it). */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    public AssetMetadataTask(TrackInfoCallback callback) {
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
