/*
 * A mutable record of one cached track whose public fields callers read and write directly; a new
 * item starts in state NONE with no file name and with position and progress at zero.
 */
package com.ixsario.music;

/** One track's entry in the offline cache: its state, its downloaded file and its resume position. */
public class CacheItem {
    /**
     * Download stages (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR) and playback stages
     * (PLAYING, STREAMING, PAUSED, STOPPED) share one enum, so a single field tracks both.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** True while the track's downloaded file is kept (pinned); AudioCacheMap.setPinned sets it. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The file's name inside the cache directory; null before a download. */
    public String fileName;
    /** Where playback of the track resumes, in milliseconds. */
    public int resumePosition;
    /** The download's progress in percent, as AudioCacheMap.setProgress last set it. */
    public int progress;

    /** A new item each time, so a change to it never reaches a map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
