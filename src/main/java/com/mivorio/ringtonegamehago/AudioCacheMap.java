package com.mivorio.ringtonegamehago;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache state of remote tracks, keyed by the track's uri exactly as given. It is used from the
 * main thread and from the saver's and updater's worker threads, so every access goes through the
 * synchronized map. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fileName, String deletedPath, boolean success);
    }

    /** A shared empty map, standing for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The file format: this version, the entry count, then per entry the uri, the file name, the
     * cached flag, the status name and the position.
     */
    static final int FORMAT_VERSION = 1;

    public volatile AudioCacheStatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The cache folder on external storage. */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.mivorio.ringtonegamehago/audio_cache").getPath();
    }

    /**
     * A path in the cache folder for this uri: the last segment of the uri's path, reduced to safe
     * characters, after the uri's hash so that different uris get different files. Example:
     * "http://host/music/Song 1.mp3?x=1" gives ".../audio_cache/1a2b3c4d_Song_1.mp3".
     */
    public String buildPath(String uri) {
        String name = uri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);

        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_')
                safe.append(c);
            else
                safe.append('_');
        }
        if (safe.length() > 64)
            safe.delete(0, safe.length() - 64);
        if (safe.length() == 0)
            safe.append("audio");
        return getDirectory() + "/" + String.format(Locale.US, "%08x_%s", uri.hashCode(), safe);
    }

    /** True when the map holds an entry for the uri, whatever its status. */
    public boolean isDownloaded(String uri) {
        return items.containsKey(uri);
    }

    /** The entry for the uri, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.Status getStatus(String uri) {
        synchronized (items) {
            CacheItem item = items.get(uri);
            return (item != null ? item.status : CacheItem.Status.NONE);
        }
    }

    public boolean hasCachedFile(String uri) {
        synchronized (items) {
            CacheItem item = items.get(uri);
            return (item != null && item.cached);
        }
    }

    /** The cached file's full path, or "" when the uri has no file name. */
    public String getCachePath(String uri) {
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null || item.fileName == null || item.fileName.length() == 0)
                return "";
            return getDirectory() + "/" + item.fileName;
        }
    }

    /** Keeps the playback position (milliseconds) of the uri. */
    public void setProgress(String uri, int position) {
        if (uri == null)
            return;
        synchronized (items) {
            obtain(uri).position = position;
        }
    }

    /**
     * Sets the status, creating the entry if needed, and tells statusListener when the status
     * changed or the entry is new.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        if (uri == null || status == null)
            return;
        boolean changed;
        synchronized (items) {
            CacheItem item = items.get(uri);
            changed = (item == null || item.status != status);
            obtain(uri).status = status;
        }
        AudioCacheStatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(uri, status);
    }

    public void setCacheFlag(String uri, boolean cached) {
        if (uri == null)
            return;
        synchronized (items) {
            obtain(uri).cached = cached;
        }
    }

    /** Stores the file name part of path (the text after the last '/'). */
    public void setPath(String uri, String path) {
        if (uri == null)
            return;
        String fileName = (path != null ? path.substring(path.lastIndexOf('/') + 1) : "");
        synchronized (items) {
            obtain(uri).fileName = fileName;
        }
    }

    /** Adds copies of the other map's entries whose uris this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void writeTo(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(FORMAT_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
        }
        out.flush();
    }

    /** Adds the entries read from in, replacing entries with the same uri. */
    void readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION)
            throw new IOException("Unknown audio cache format " + version);
        int count = in.readInt();
        if (count < 0)
            throw new IOException("Bad audio cache entry count " + count);
        Map<String, CacheItem> read = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            String status = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status " + status);
            }
            item.position = in.readInt();
            read.put(uri, item);
        }
        items.putAll(read);
    }

    /** Copies of the entries, taken under the lock. */
    private List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /** The entry for uri, created if missing. The caller holds the lock. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
