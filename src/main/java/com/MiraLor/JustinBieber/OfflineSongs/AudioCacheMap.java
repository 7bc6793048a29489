package com.MiraLor.JustinBieber.OfflineSongs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cached songs, keyed by their source URI, in access order. Past its size the eldest song is
 * dropped and its stored file deleted. It is saved as plain text, one item a line:
 * key, file name, size, stored flag and status, separated by tabs.
 */
final class AudioCacheMap {

    interface RemovalListener {
        void onRemoved(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile RemovalListener removalListener;
    volatile CacheServiceApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, RemovalListener removalListener) {
        this.removalListener = removalListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                boolean drop = size() > maxSize;
                if (drop) removed(eldest.getKey(), eldest.getValue());
                return drop;
            }
        };
    }

    // Deletes the stored file of a dropped item and tells the removal listener
    private void removed(String key, CacheItem item) {
        if (item.stored) {
            String path = pathOf(item);
            boolean deleted = new File(path).delete();
            RemovalListener listener = removalListener;
            if (listener != null) listener.onRemoved(key, path, deleted);
        }
    }

    // The item of key, added when missing
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /* The audio folder in the app's cache folder */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isStored(String key) {
        return getItem(key).stored;
    }

    synchronized String getFile(String key) {
        return getItem(key).fileName;
    }

    synchronized String getPath(String key) {
        return pathOf(getItem(key));
    }

    synchronized void setStored(String key, boolean stored) {
        item(key).stored = stored;
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        CacheServiceApi.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    /* A file name used by no item of the map nor by a file of its directory, with the extension of
       the key's URI */
    synchronized String newFileName(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = AudioCacheService.fileNameOf(name);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot) : "";
        Set<String> used = new HashSet<>();
        for (CacheItem item : items.values()) used.add(item.fileName);
        int n = 1;
        while (used.contains("a" + n + ext) || new File(getDirectory(), "a" + n + ext).exists()) n++;
        return "a" + n + ext;
    }

    /* Adds the items of other that this map lacks */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /* Writes the map to a file of the app's files folder */
    synchronized void save(Context context, String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.stored + "\t" + item.status.name() + "\n");
            }
        }
    }

    /* Reads a map saved in a file of the app's files folder */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) throw new IOException("Bad audio cache line: " + line);
                CacheItem item = map.item(fields[0]);
                item.fileName = fields[1];
                item.stored = Boolean.parseBoolean(fields[3]);
                try {
                    item.size = Integer.parseInt(fields[2]);
                    item.status = CacheItem.Status.valueOf(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad audio cache line: " + line, e);
                }
            }
        }
        return map;
    }
}
