/*
 * A one-method listener through which a track's tags reach the caller.
 */
package com.ixsario.music;

/** Receives a track's tags on the main thread; info is null when the track could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
