package com.ixsario.music;

/** SKELETON ([info] issue fills it). */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
