package com.ixsario.music;

/** SKELETON ([cache] issue fills it). */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap placeholder = new AudioCacheMap(null);

    CacheConnectionState.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isInCache(String key) {
        return false;
    }

    public boolean isDownloaded(String key) {
        return false;
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    public String getFilePath(String key) {
        return "";
    }

    public String getCacheDirectory() {
        return "";
    }

    public String generateFileName(String key) {
        return "";
    }

    public void setPath(String key, String path) {
    }

    public void setPinned(String key, boolean pinned) {
    }

    public void setStatus(String key, CacheItem.CacheState status) {
    }

    public void setProgress(String key, int progressPercent) {
    }

    public void mergeFrom(AudioCacheMap other) {
    }
}
