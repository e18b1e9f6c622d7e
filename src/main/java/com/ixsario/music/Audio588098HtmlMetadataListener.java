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
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message on the owner; other codes are ignored.
        if ((i == -3) || (i == -1)) {
            owner.lastHtmlUrl = s;
        }
    }
}
