/*
 * Declares only the callback through which cache state changes reach observers, one call per
 * change, keyed by a string.
 */
package com.ixsario.music;

/** What a holder of cache states offers its observers: AudioCacheService reports every state change. */
public interface CacheConnectionState {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
