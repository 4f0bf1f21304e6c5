/*
 * Thread-safe map from address to CacheItem, kept in insertion order so iteration starts at the
 * oldest entry. Entries are created on demand by entry(), and every growth runs trim(), which
 * removes the oldest entries beyond capacity and deletes their files. setStatus notifies
 * statusListener and trim notifies deleteCallback, each through a local copy of the volatile
 * field. writeTo and readFrom define the binary layout that AudioCacheSaver and AudioCacheLoader
 * use.
 */
package com.garvevik.laughing;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by address, oldest first. Past its capacity the oldest entry is
 * dropped and its file deleted. The cached files live in a folder on external storage.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because listeners may be set on one thread while setters run on another. Each use
     * copies the field to a local before the null check.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile FileDeleteListener deleteCallback;

    private final int capacity;
    /**
     * Insertion order lets trim find the oldest entry first. Putting an existing key again does
     * not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.garvevik.laughing/audio_cache").getPath();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing address gives CacheItem.empty() rather than null, so callers can read fields
        // directly.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.ItemStatus getItemStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filename.length() > 0;
    }

    /**
     * The path of the entry's file. A key with no entry is taken as a file name in the cache
     * folder.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Examples: key "clip.mp3" with no entry gives <cache folder>/clip.mp3, while an entry
        // whose filename is empty gives "".
        String name = (item != null ? item.filename : key);
        return (name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "");
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).filename;
    }

    /**
     * A path in the cache folder for the address: its last segment, after a hash of the whole
     * address so that equal names from different places don't collide.
     */
    public String buildPath(String uri) {
        // The hash is written in hex. Two addresses ending in the same name get different prefixes
        // unless their hash codes happen to be equal.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" +
            AudioCacheService.getFileNameOnly(uri)).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        // Only what getFileNameOnly returns for the path is stored, and getPath later joins it to
        // getDirectory(). This creates the entry if needed.
        entry(uri).filename = AudioCacheService.getFileNameOnly(path);
    }

    public synchronized void setFlag(String uri, boolean value) {
        entry(uri).manuallyCached = value;
    }

    public void setStatus(String uri, CacheItem.ItemStatus status) {
        // Only the write is locked, so the listener runs without this map's lock held by this
        // method.
        synchronized (this) {
            entry(uri).status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.ItemStatus status) {
        // Two separately locked steps: another thread may see the new progress before the new
        // status, and the listener fires for the status only.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Takes the other map's entries, which replace entries under the same address.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map's lock is released before this one is taken, so this method never holds
        // both maps' locks at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                // Removing first moves the key to the end: with order A, B, C and B merged, the
                // order becomes A, C, B, so B counts as newest. The CacheItem objects are shared
                // with the other map.
                items.remove(e.getKey());
                items.put(e.getKey(), e.getValue());
            }
        }
        // Entries are put directly rather than through entry(), so trimming happens once here,
        // after the whole merge, oldest first.
        trim();
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout is a count, then per entry the key, file name, status name, flag and progress.
        // readFrom must read in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filename);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.manuallyCached);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A truncated stream makes a DataInputStream read throw EOFException, an IOException.
        for (int i = 0, count = in.readInt(); i < count; ++i) {
            // Going through entry() trims on each new key. A file with more entries than the
            // default capacity keeps the newest ones and deletes the files of the dropped ones.
            CacheItem item = map.entry(in.readUTF());
            item.filename = in.readUTF();
            try {
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, which AudioCacheLoader reports as
                // ERROR.
                throw new IOException(e);
            }
            item.manuallyCached = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    private synchronized CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // The new item is newest, so the trim below removes older entries first. With capacity
            // 0 it removes this one too and the returned item is no longer in the map.
            items.put(uri, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries past the capacity, deleting their files.
     */
    private void trim() {
        while (true) {
            String key;
            String path;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> e = oldest.next();
                key = e.getKey();
                // The path is built while locked because the entry is removed just below. Entries
                // with no file name skip both the delete and the callback.
                path = (e.getValue().filename.length() > 0 ? new File(getDirectory(), e.getValue().filename).getPath() : null);
                oldest.remove();
            }
            // This runs after the synchronized block. When trim is reached from entry(), that
            // caller's lock is still held here.
            if (path != null) {
                // A failed delete is only reported through success; the entry is already gone
                // either way.
                boolean success = new File(path).delete();
                FileDeleteListener callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(key, path, success);
                }
            }
        }
    }
}
