/*
 * Downloads one file over HTTP per request on the IntentService's single worker thread. It takes
 * the source URI, target path and timestamp from the request's extras and reports each stage as a
 * local broadcast built from those same extras. A CANCEL records its time per URI on the main
 * thread as soon as it arrives. The worker compares that time with the request's timestamp before
 * starting, after every buffer and at the end. The target file is removed after a cancel or an I/O
 * failure.
 */
package com.ixsario.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file over HTTP per request, one request after another, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. Each broadcast carries the request's
 * extras, which AudioCacheService reads back.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.ixsario.music.FileDownloader.action.CANCEL";
    static final String EXTRA_TIMESTAMP = "com.ixsario.music.extra.TIMESTAMP";
    /**
     * The event name is appended to this prefix, so a finished download is broadcast with the
     * action BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.ixsario.music.FileDownloader.broadcast.";
    /** PROGRESS is sent at most this often, which the notification it updates can follow. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest CANCEL per URI. It cancels the requests for that URI made up to then,
     * running or still queued, but not a later request. Written on the main thread, read by the
     * download thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread; queued in onHandleIntent it would only run
        // after the download it should stop. It still goes on to the queue, so the service stops
        // itself once the queue is empty.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A CANCEL without a timestamp counts from now, so it stops every request for the
                // URI made up to this moment.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The comparison is >=, so a cancel stamped 1000 stops a request stamped 1000 or earlier but
     * not one stamped 1001; a URI never cancelled is never reported cancelled.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has nothing left to do on the worker; its time was recorded in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A request without a timestamp counts as 0, so any recorded cancel for its URI stops it.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, requestTime)) {
            send(intent, "CANCELLED");
            return;
        }
        // AudioCacheService always asks not to overwrite, as each download gets a new file name.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            sendError(intent, file.getPath() + " already exists");
            return;
        }
        // DOWNLOADING goes out before connecting, so a listener sees the state change even when
        // the connection fails right after.
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.ixsario.music.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any status but 200, including other 2xx codes, is reported as an error and writes no
            // file.
            if (status != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            // The MIME type without parameters such as "; charset=utf-8"
            String contentType = connection.getContentType();
            // For example "Audio/MPEG; charset=x" becomes "audio/mpeg"; with no content type the
            // value is "", which is rejected only if the list holds "".
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixsario.music.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                return;
            }
            // getContentLength gives -1 when the server sends no length, so PROGRESS may carry -1
            // as the total.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first buffer always send PROGRESS; after that, one goes out
            // only once 500 ms have passed since the last.
            long nextProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before writing, so no bytes are written after a cancel; break leaves
                    // the try-with-resources, which closes the file before it is deleted below.
                    if (isCancelled(fromUri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Checked again after the loop, so a cancel arriving after the last buffer still turns
            // a complete download into CANCELLED and removes its file.
            if (isCancelled(fromUri, requestTime)) {
                // A partial file is never left to be taken for the track.
                file.delete();
                send(intent, "CANCELLED");
            }
            else {
                send(intent, "DOWNLOADED");
            }
        }
        catch (IOException e) {
            // Covers failures while connecting, opening the streams and copying; the partly
            // written file goes, and the exception text becomes the error message.
            file.delete();
            sendError(intent, e.toString());
        }
        finally {
            // Runs on every path, including the early returns for a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(Intent request, String event) {
        // putExtras copies every extra of the request, so receivers find the source URI, target
        // path and timestamp on every event.
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    private void send(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, event));
    }

    private void sendError(Intent request, String message) {
        Intent error = broadcast(request, "ERROR");
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
