package com.ixsario.music;

/** SKELETON ([cache] issue fills it). */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String fileName;
    /** Where playback of the track resumes, in milliseconds. */
    public int resumePosition;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
