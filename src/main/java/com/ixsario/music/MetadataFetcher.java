package com.ixsario.music;

/** SKELETON ([info] issue fills it). */
public class MetadataFetcher {
    public interface Listener {
        void onMetadata(ShoutcastInfo metadata);

        void onError(String url, int code);
    }
}
