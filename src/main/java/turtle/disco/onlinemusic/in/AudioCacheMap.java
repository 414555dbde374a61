/*
 * Holds per-URL cache state (path, retained flag, status, progress, position) in a HashMap guarded
 * by this object's lock, and stores it as a binary file. Setters create an entry on first use,
 * while getters only look one up. Status changes go to statusListener after the lock is released.
 * AudioCacheLoader and AudioCacheUpdater build maps with read, and AudioCacheSaver and
 * AudioCacheUpdater store them with write.
 */
package turtle.disco.onlinemusic.in;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by original URL. Methods lock the map, because the saver writes it from its own
 * thread while the screen and the service change it.
 */
public class AudioCacheMap {
    /**
     * One shared static instance, so anything written to it is seen by every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteCallback {
        void onDeleteResult(String originalUrl, String cacheFilePath, boolean success);
    }

    DeleteCallback deleteCallback;
    CacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Returns the entry for the URL, adding an empty one when there is none. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    synchronized boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item is a fresh object that is not stored, so changes made to it never reach
        // the map.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // A missing entry and an entry without a path both give "".
        return (item != null && item.filename != null) ? item.filename : "";
    }

    synchronized void setPath(String url, String path) {
        if (url != null) {
            item(url).filename = path;
        }
    }

    synchronized CacheItem.CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    void setStatus(String url, CacheItem.CacheStatus status) {
        CacheManager.StatusListener listener;
        synchronized (this) {
            // A null URL, or a status equal to the current one, returns with no notification, so
            // listeners only hear real changes. An unknown URL gets a NONE entry first.
            if (url == null || item(url).status == status) {
                return;
            }
            item(url).status = status;
            listener = statusListener;
        }
        // The listener runs outside the lock, so it can call back into this map without holding
        // it.
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized void setRetained(String url, boolean retain) {
        if (url != null) {
            item(url).cached = retain;
        }
    }

    synchronized void setProgress(String url, int percent) {
        if (url != null) {
            item(url).progress = percent;
        }
    }

    synchronized void setPosition(String url, int position) {
        if (url != null) {
            item(url).position = position;
        }
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** A new file name in getDirectory(), keeping the extension of the URL's last path segment. */
    String createPath(String url) {
        // For a last segment "song.mp3" the extension is ".mp3" and the name becomes a random UUID
        // plus ".mp3". A segment with no dot, or no segment at all, gives a bare UUID.
        String name = Uri.parse(url).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    /** Adds the entries of other that this map lacks. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other. Entries this map already has are kept. Added entries are
        // the same CacheItem objects as in other, so later changes through either map show in
        // both.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** File format: entry count, then per entry url, path, cached, status name, progress, position. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less reads no entries. A URL that appears twice reuses its entry,
            // so the later values win.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.filename = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.position = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException. Wrapping it
            // here means callers only handle IOException.
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    static void write(AudioCacheMap map, File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            synchronized (map) {
                // The lock is held for the whole loop, so the written count always matches the
                // entries that follow, even while other threads are editing the map.
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    // A null path is written as "", so after read the entry has "" instead of
                    // null; getPath returns "" in both cases.
                    out.writeUTF(item.filename != null ? item.filename : "");
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                    out.writeInt(item.position);
                }
            }
        } finally {
            out.close();
        }
    }
}
