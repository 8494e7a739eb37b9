package com.torbevan.pashaei.habibullahapp;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file: a CacheItem per URI, holding at most capacity entries and
 * dropping the least recently used one, with its file, when full.
 */
public class AudioCacheMap {

    /**
     * Told of the deletion of the file of an entry that was dropped, and whether it worked.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean ok);
    }

    /**
     * A map that stands for no cache at all.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "AudioCache";

    public DeleteListener deleteListener;
    public AudioCache.StatusListener changeListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order makes the first entry the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                String path = eldest.getValue().path;
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        boolean ok = file.delete();
                        if (AudioCacheMap.this.deleteListener != null)
                            AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, ok);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Returns the item of fromUri, added first if it is missing.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void statusChanged(String fromUri, CacheItem.Status status) {
        if (changeListener != null)
            changeListener.onStatusChanged(fromUri, status);
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Returns the stored item, or an empty one when fromUri is not in the map.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        statusChanged(fromUri, status);
    }

    public synchronized void setComplete(String fromUri, boolean complete) {
        item(fromUri).complete = complete;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    public synchronized void setSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        item.size = size;
        item.status = status;
        statusChanged(fromUri, status);
    }

    public synchronized boolean isFileCached(String fromUri) {
        return getItem(fromUri).complete;
    }

    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * Returns the path to play fromUri from: its file when cached, else the URI itself.
     */
    public synchronized String getItemPath(String fromUri) {
        CacheItem item = getItem(fromUri);
        return item.complete ? item.path : fromUri;
    }

    /**
     * Adds the entries of other whose URIs this map lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * Returns a path in getDirectory() named after the SHA-256 digest of fromUri, so that distinct
     * URIs get distinct files and each name is short and safe on any file system.
     */
    public String newFilePath(String fromUri) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(fromUri.getBytes("UTF-8")))
                name.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e); // Every Java platform has both.
        }
        return new File(getDirectory(), name.toString()).getAbsolutePath();
    }

    /**
     * Reads a map written by write from the app's private file filename. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename, int capacity) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // The entries are stored from least to most recently used, so adding them in that order
        // restores the order of use.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.path = object.getString("path");
            item.size = object.getInt("size");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.complete = object.getBoolean("complete");
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    /**
     * Writes this map to the app's private file filename.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("status", item.status.name())
                        .put("complete", item.complete));
            }
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
