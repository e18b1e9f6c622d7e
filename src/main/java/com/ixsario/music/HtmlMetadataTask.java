/*
 * Wraps MetadataFetcher in a background task. The fetcher runs synchronously in doInBackground,
 * and its callbacks store the info or the error in fields. onPostExecute then replays them to the
 * caller's listener on the main thread.
 */
package com.ixsario.music;

/**
 * Fetches a live stream's station status in the background and reports it to the listener on
 * the main thread. After a failure the listener gets the error and then the empty info, so the
 * dialog still opens with the track's own title and description.
 */
public class HtmlMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    private final MetadataFetcher.Listener listener;
    /**
     * Starts as the empty info and is replaced only by onMetadata, so after an error
     * doInBackground returns the empty info.
     */
    private ShoutcastInfo metadata = ShoutcastInfo.emptyInfo();
    private String errorUrl;
    private int errorCode;

    public HtmlMetadataTask(MetadataFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // The fetcher answers on this thread; its answer is kept for onPostExecute.
        new MetadataFetcher(new MetadataFetcher.Listener() {
            @Override
            public void onMetadata(ShoutcastInfo info) {
                metadata = info;
            }

            @Override
            public void onError(String url, int code) {
                errorUrl = url;
                errorCode = code;
            }
        }).fetch(uris[0]);
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The error is reported first, so the listener knows of the failure before it gets the
        // empty info.
        if (errorUrl != null) {
            listener.onError(errorUrl, errorCode);
        }

        listener.onMetadata(info);
    }
}
