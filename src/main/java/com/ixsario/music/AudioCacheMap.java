/*
 * Holds one CacheItem per track URI in a concurrent map and changes entries only through setters
 * that create them on first use. setStatus also notifies the status listener, and setPath deletes
 * a replaced file and notifies the delete listener. write and read are the two halves of the cache
 * file format, and mergeFrom folds another map's entries into this one. Full file paths are
 * rebuilt by joining the static cache directory with an entry's file name.
 */
package com.ixsario.music;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's entries, keyed by track URI. Every downloaded file lives in one cache
 * directory, so an entry keeps only its file's name.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** Stands for "no map yet"; AudioCacheService replaces it rather than change it. */
    static final AudioCacheMap placeholder = new AudioCacheMap(null);

    /**
     * The cache directory on external storage. The map has no Context, so AudioCacheService.onCreate
     * sets it.
     */
    static String cacheDirectory = "";

    /** Concurrent, because the saver and CacheSyncTask read it off the main thread. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /** Called on every setStatus. */
    CacheConnectionState.StatusListener statusListener;
    /** Told when setPath removes the file an entry had before. */
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /** True while the entry is pinned, whether or not its file is still there. */
    public boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** An unknown key gets CacheItem.empty(), which is not added to the map. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /** "" while the entry has no file. */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(cacheDirectory, item.fileName).getPath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * The last segment of the key's path, with characters unsafe in a file name replaced by '_'.
     * While a file of that name exists or another entry uses it, "-1", "-2", ... goes before the
     * extension, so a new download never overwrites a file.
     */
    public String generateFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 means a name whose only dot is its first character, such as ".mp3",
        // counts as all base with no extension, so its numbered form is ".mp3-1".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        // Trace: if "My_Song.mp3" is taken, the loop tries "My_Song-1.mp3", then "My_Song-2.mp3",
        // and returns the first name that is free.
        for (int number = 1; isTaken(key, candidate); number++) {
            candidate = base + "-" + number + extension;
        }
        return candidate;
    }

    private boolean isTaken(String key, String name) {
        if (new File(cacheDirectory, name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry never counts as a user of the name, so only a file on disk can
            // block the name the entry already has.
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the name part of the path is kept, as files live in the cache directory. A different
     * file the entry had is deleted, since nothing would refer to it any more.
     */
    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        String name = new File(path).getName();
        // A first path (fileName still null) or a path with the same name deletes nothing.
        if (item.fileName != null && !item.fileName.equals(name)) {
            File old = new File(cacheDirectory, item.fileName);
            if (old.exists()) {
                // The listener also hears a failed delete, with deleted set to false.
                boolean deleted = old.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(key, old.getPath(), deleted);
                }
            }
        }
        item.fileName = name;
    }

    public void setPinned(String key, boolean pinned) {
        obtain(key).cached = pinned;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        obtain(key).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progressPercent) {
        obtain(key).progress = progressPercent;
    }

    /**
     * Takes the other map's entries, which are the newer ones, except that an entry with a
     * downloaded file is never replaced by one without.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Trace: if this map's entry is pinned and the other's is not, this map's entry stays;
            // if the key is new here, this map's entry is unpinned, or the other's is pinned, the
            // other's entry is taken. The same CacheItem object is put in this map, so later
            // changes through either map show in both. Keys found only in this map are kept.
            if (mine == null || !mine.cached || entry.getValue().cached) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Stores a default CacheItem for an unknown key, so every setter adds the key and makes
     * isInCache true.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The file form AudioCacheSaver writes and AudioCacheLoader reads: per entry a true flag, the
     * key, the pinned flag, the state, the file name ("" for none) and the resume position; a
     * false flag ends it. The flag, rather than a leading count, lets a save run while the map
     * changes.
     */
    void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // Iterating a ConcurrentHashMap while it changes does not throw; entries added or removed
        // during the save may or may not be written.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeBoolean(true);
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.cached);
            // The state is stored by its enum name, so a file holding a name with no matching
            // CacheState constant makes read throw IllegalArgumentException.
            data.writeUTF(item.state.name());
            // writeUTF rejects null, so a missing name is written as "", and read turns "" back
            // into null.
            data.writeUTF((item.fileName != null) ? item.fileName : "");
            data.writeInt(item.resumePosition);
        }
        data.writeBoolean(false);
        // Flushes the buffer but does not close it; closing the stream is left to the caller, who
        // owns it.
        data.flush();
    }

    /** A map read this way has no listeners; AudioCacheService sets them when it adopts it. */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(null);
        // A file cut short makes readBoolean or readUTF throw EOFException, an IOException,
        // instead of returning a partial map.
        while (data.readBoolean()) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.cached = data.readBoolean();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            String fileName = data.readUTF();
            item.fileName = (fileName.length() > 0) ? fileName : null;
            item.resumePosition = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
