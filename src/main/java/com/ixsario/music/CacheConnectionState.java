package com.ixsario.music;

/** SKELETON ([cache] issue fills it). */
public interface CacheConnectionState {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
