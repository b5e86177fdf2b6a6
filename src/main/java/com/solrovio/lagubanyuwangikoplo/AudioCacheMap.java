package com.solrovio.lagubanyuwangikoplo;

import android.content.Context;
import android.os.Environment;

import com.solrovio.lagubanyuwangikoplo.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The audio cache: one CacheItem per song address, kept in a folder under the shared Music
 * directory. Past maxSize entries, the least recently used entry that is not pinned is dropped
 * and its file deleted. The map is read from and written to a JSON file in the app's files dir.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    private final int maxSize;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's entries, which replace this map's entries for the same songs.
     */
    void merge(AudioCacheMap other) {
        final Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
                put(entry.getKey(), entry.getValue());
        }
    }

    synchronized boolean isInCache(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.path.length() > 0;
    }

    /**
     * True when the song's file is there and no download of it is running or has failed.
     */
    synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.path.length() > 0
                && (item.status == CacheStatus.DOWNLOADED || item.status == CacheStatus.READY)
                && new File(item.path).exists();
    }

    synchronized CacheStatus getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.READY;
    }

    void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        final StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    synchronized void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    void setSizeAndStatus(String key, int size, CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    synchronized CacheItem getCacheItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.getInstance();
    }

    String getCacheDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "lagubanyuwangikoplo").getAbsolutePath();
    }

    String createCachePath(String key) {
        return new File(getCacheDir(), getCacheFileName(key)).getAbsolutePath();
    }

    synchronized void putPath(String key, String path) {
        entry(key).path = path;
    }

    synchronized String getCachePath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The last part of the song's address, after a hash of the whole address, so that songs of
     * the same name from different places keep different files.
     */
    String getCacheFileName(String key) {
        return Integer.toHexString(key.hashCode()) + '_' + key.substring(key.lastIndexOf('/') + 1);
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds an entry, then drops least recently used entries that are not pinned while the map is
     * past its size.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = iterator.next();
            if (eldest.getValue().pinned || eldest.getKey().equals(key))
                continue;
            iterator.remove();
            final String path = eldest.getValue().path;
            final boolean deleted = path.length() == 0 || !new File(path).exists() || new File(path).delete();
            if (deleteListener != null)
                deleteListener.onDeleted(eldest.getKey(), path, deleted);
        }
    }

    /**
     * Reads a map saved with {@link #save}; throws FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String filename, int maxSize) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            final JSONArray entries = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            final AudioCacheMap map = new AudioCacheMap(maxSize, null);
            for (int i = 0; i < entries.length(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.size = entry.getInt("size");
                item.status = CacheStatus.valueOf(entry.getString("status"));
                item.pinned = entry.getBoolean("pinned");
                map.put(entry.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    void save(Context context, String filename) throws IOException {
        final JSONArray entries = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                    entries.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", entry.getValue().path)
                            .put("size", entry.getValue().size)
                            .put("status", entry.getValue().status.name())
                            .put("pinned", entry.getValue().pinned));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }
}
