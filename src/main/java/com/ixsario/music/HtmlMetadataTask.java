package com.ixsario.music;

/** SKELETON ([info] issue fills it). */
public class HtmlMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    public HtmlMetadataTask(MetadataFetcher.Listener listener) {
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return null;
    }
}
