/*
 * Holds the download state of each audio uri in an insertion-ordered map capped at a capacity. A
 * new uri that would exceed the cap evicts the oldest entry and deletes its file. Every put and
 * set method goes through entry, which creates missing entries, while the getters never create one
 * and fall back to CacheItem.empty(). Status changes reach statusListener only when the value
 * really changes. The map round-trips through a JSON array file via write and read, and merge
 * copies unfinished entries from another map.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: uri → CacheItem, holding at most capacity entries. When a new entry pushes out
 * the eldest one, that entry's downloaded file is deleted and deleteListener hears of it. Every
 * change of an entry's status is told to statusListener. It is kept as a JSON file.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted entry's file was deleted, with the result of File.delete, and
     * outside the map's lock.
     */
    public interface FileDeleteListener {
        void onDelete(String uri, String filename, boolean success);
    }

    /**
     * With capacity 0, entry adds each new item and evicts it at once, since it is also the
     * eldest, so this shared map stays empty and every write lands on a detached item.
     */
    public static final AudioCacheMap Empty = new AudioCacheMap(0, null);

    public FileDeleteListener deleteListener;
    public StatusListener statusListener;

    private final int capacity;
    /**
     * Insertion order, not access order, so the eldest is the first-added uri; touching an
     * existing uri again does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The entry for uri, added (and the eldest dropped past the capacity) when there is none. */
    private CacheItem entry(String uri) {
        CacheItem item;
        CacheItem dropped = null;
        String droppedUri = null;
        // Lookup, insertion and eviction share one lock, so two threads adding the same uri get
        // the same item; the file deletion below runs after the lock is released.
        synchronized (this) {
            item = items.get(uri);
            if (item != null) {
                return item;
            }
            item = new CacheItem();
            items.put(uri, item);
            // Example: with capacity 2 holding a then b, adding c makes the size 3, so a, first in
            // iteration order, is removed.
            if (items.size() > capacity) {
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                droppedUri = eldest.getKey();
                dropped = eldest.getValue();
                items.remove(droppedUri);
            }
        }
        // Only an evicted entry with a non-empty path that still exists on disk is deleted and
        // reported; entries that never got a file are dropped without a callback.
        if (dropped != null && dropped.file.length() > 0 && new File(dropped.file).exists()) {
            boolean success = new File(dropped.file).delete();
            if (deleteListener != null) {
                deleteListener.onDelete(droppedUri, dropped.file, success);
            }
        }
        return item;
    }

    /**
     * The listener is skipped when the status is unchanged, so repeated puts of the same status
     * stay silent.
     */
    private void setStatus(String uri, CacheItem item, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus old = item.status;
        item.status = status;
        if (old != status && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void put(String uri, CacheItem.CacheStatus status) {
        setStatus(uri, entry(uri), status);
    }

    public void put(String uri, int progress, CacheItem.CacheStatus status) {
        CacheItem item = entry(uri);
        item.progress = progress;
        setStatus(uri, item, status);
    }

    /**
     * Updates progress alone, so statusListener hears nothing.
     */
    public void put(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public void setCompleted(String uri, boolean completed) {
        entry(uri).completed = completed;
    }

    public void setName(String uri, String file) {
        entry(uri).file = file;
    }

    public synchronized boolean containsKey(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Unlike the put methods this never adds an entry, and an unknown uri yields CacheItem.empty()
     * instead of null.
     */
    public synchronized CacheItem get(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return get(uri).status;
    }

    public boolean isDownloaded(String uri) {
        return get(uri).completed;
    }

    /** The entry's full path, or "" when it has no file. */
    public String getFileName(String uri) {
        return get(uri).file;
    }

    /** The name of the entry's file, without its folder. */
    public String getName(String uri) {
        return new File(getFileName(uri)).getName();
    }

    /** The folder, in the app's own storage, that downloads go to. */
    public String getCacheDirectory() {
        return new File(App.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /** The file to download uri to: its own name in the cache folder, numbered when taken. */
    public synchronized String getOutputName(String uri) {
        // Example: if another uri already owns audio_cache/song.mp3, the loop tries 1_song.mp3,
        // then 2_song.mp3, and stops at the first path no other entry holds.
        String name = URLUtil.guessFileName(uri, null, null);
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; isTaken(file.getPath(), uri); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * A path held by uri's own entry doesn't count, so a uri never collides with its own file; it
     * is called only from getOutputName, under the map's lock.
     */
    private boolean isTaken(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().file.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** Takes other's entries that this map lacks or has not downloaded. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and then applied without it, so the
        // two maps' locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            // Entries this map already marks downloaded are kept; the others are created if
            // missing and overwritten field by field, with any status change reported through
            // setStatus.
            if (!isDownloaded(entry.getKey())) {
                CacheItem from = entry.getValue();
                CacheItem item = entry(entry.getKey());
                item.progress = from.progress;
                item.completed = from.completed;
                item.file = from.file;
                setStatus(entry.getKey(), item, from.status);
            }
        }
    }

    /**
     * Writes one JSON object per entry in insertion order, so read re-adds them eldest first and
     * rebuilds the same eviction order.
     */
    public synchronized void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                        .put("progress", item.progress).put("completed", item.completed).put("file", item.file));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // JSON errors are wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
    }

    /** Reads a map written by write; a missing file throws FileNotFoundException. */
    public static AudioCacheMap read(File file, int capacity) throws IOException {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file's length and filled completely; readFully throws
            // EOFException if the stream ends before that.
            data = new byte[(int) file.length()];
            new DataInputStream(in).readFully(data);
        }
        try {
            // Records beyond capacity evict the earliest ones as they are read, deleting their
            // files if present, and this map has no delete listener to report it.
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.entry(json.getString("uri"));
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                item.completed = json.getBoolean("completed");
                item.file = json.getString("file");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf on an unknown status name, so both it
            // and malformed JSON surface as IOException.
            throw new IOException(e);
        }
    }
}
