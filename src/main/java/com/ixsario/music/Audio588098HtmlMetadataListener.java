package com.ixsario.music;

/**
 * Forwards fetched metadata for one item to its Audio588098 owner.
 */
final class Audio588098HtmlMetadataListener implements MetadataFetcher.Listener {
    final Audio588098 owner;
    final AudioItem item;

    Audio588098HtmlMetadataListener(Audio588098 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastInfo metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only an unreadable or unreachable page stores its url on the owner; other codes are
        // ignored.
        if ((code == MetadataFetcher.ERROR_UNREADABLE) || (code == MetadataFetcher.ERROR_NETWORK)) {
            owner.lastHtmlUrl = url;
        }
    }
}
