/*
 * Sets a track as the default ringtone, notification or alarm sound. onHandleIntent runs on the
 * IntentService worker thread and reads the track, its asset folder and the sound type from the
 * intent. copyToMediaStore gets an input stream from open and writes it into a new MediaStore
 * audio entry. The entry's URI then becomes the system default for that type. Success, or any
 * IOException or RuntimeException on the way, is reported by a local broadcast that carries the
 * default category.
 */
package com.ixsario.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the default sound of that kind. */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Answers with RINGTONE_SET, or with ERROR and the reason, which the screen's
     * SetRingtoneReceiver listens for.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixsario.music.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixsario.music.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means the phone ringtone. Any value other than ringtone, notification or
        // alarm makes copyToMediaStore throw, and that ends as an ERROR broadcast.
        int type = intent.getIntExtra("com.ixsario.music.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            // This line is reached only after the copy has finished without throwing, so a failed
            // copy never becomes the default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent("com.ixsario.music.SetRingtoneService.RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent("com.ixsario.music.SetRingtoneService.ERROR");
            // The message is the exception's toString, that is, its class name followed by its
            // message.
            error.putExtra("com.ixsario.music.extra.ERROR_MESSAGE", e.toString());
            broadcast(error);
        }
    }

    /**
     * The copy goes through MediaStore with a relative path (API 29 and later, where the app
     * runs): from API 29 on the media provider refuses a file path (_data) from apps. The track is
     * opened before the entry is made, so a track that cannot be read leaves no entry behind.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        // Each type chooses both the public folder and the MediaStore flag column that marks the
        // entry as that kind of sound.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        try (InputStream in = open(item, folder)) {
            // The display name is the last segment of the track's URI, for example "song.mp3" from
            // ".../tracks/song.mp3". Its extension then picks the MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(kind, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // The data is copied in 8 KB chunks. read returns -1 at the end of the stream, and
                // only the count actually read is written each time.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The output stream is already closed here, and the input stream closes as the method
            // returns.
            return uri;
        }
    }

    /** The asset (under the playlist's folder when it has one), else the downloaded file, else the server. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // When the folder is null or empty, the asset is opened by its uri alone, at the root
            // of the assets.
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        String downloaded = AudioService.downloadedFile(item);
        // When AudioService.downloadedFile returns null, item.uri is opened as a URL and read over
        // the network.
        return (downloaded != null) ? new FileInputStream(downloaded) : new URL(item.uri).openStream();
    }

    private void broadcast(Intent intent) {
        // Receivers registered with LocalBroadcastManager match this intent only if their filter
        // also lists CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
