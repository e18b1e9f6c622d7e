/*
 * Turns a stream URI into its server's 7.html status page URL, fetches that page blocking on the
 * calling thread, strips its HTML tags and splits the text into listener counts, status, bitrate
 * and song title. Each fetch ends in exactly one listener call: onMetadata with the parsed info,
 * or onError with the page URL and ERROR_NETWORK or ERROR_UNREADABLE.
 */
package com.ixsario.music;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a SHOUTcast station's status page (7.html beside its stream) and parses it, reporting
 * to its listener on the calling thread.
 */
public class MetadataFetcher {
    public interface Listener {
        void onMetadata(ShoutcastInfo metadata);

        void onError(String url, int code);
    }

    /** The page could not be fetched (no connection, refused, not found). */
    static final int ERROR_NETWORK = -1;

    /** The page came but does not hold the status fields. */
    static final int ERROR_UNREADABLE = -3;

    private final Listener listener;

    public MetadataFetcher(Listener listener) {
        this.listener = listener;
    }

    /** The status page of the station that serves the stream: scheme://host:port/7.html. */
    public static String pageUrl(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    /** Blocks while fetching, so it runs off the main thread. */
    public void fetch(String streamUri) {
        String url = pageUrl(streamUri);
        String page;

        try {
            // HttpURLConnection.getInputStream throws for 4xx and 5xx answers, so those also end
            // as ERROR_NETWORK.
            page = read(url);
        } catch (IOException e) {
            listener.onError(url, ERROR_NETWORK);
            return;
        }

        // A page that arrives but is not a status page, such as an error page, makes parse return
        // null.
        ShoutcastInfo info = parse(page);

        if (info == null) {
            listener.onError(url, ERROR_UNREADABLE);
        } else {
            listener.onMetadata(info);
        }
    }

    private static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A SHOUTcast server answers 7.html with the page only to a browser; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            in.close();
            // Reads to the end of the body and decodes it as UTF-8.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page's text is "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title"; only the first six commas separate, as the song title may hold
     * commas itself. Null when the page does not have that form.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are removed before splitting: "<body>3,1,10,100,5,128,Artist - Song, Live</body>"
        // gives seven fields, the last one "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // An empty or comma-free page gives a single field and so no info.
        if (fields.length < 7) {
            return null;
        }

        ShoutcastInfo info = new ShoutcastInfo();

        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric count rejects the whole page, so partial info is never
            // reported.
            return null;
        }

        info.songTitle = fields[6].trim();
        return info;
    }
}
