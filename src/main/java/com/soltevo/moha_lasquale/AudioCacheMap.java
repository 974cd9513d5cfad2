package com.soltevo.moha_lasquale;

import android.content.Context;
import android.webkit.URLUtil;

import com.soltevo.moha_lasquale.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a map from track URL (the key) to its CacheItem, whose downloaded files live
 * in getDirectory(). Status changes go to statusListener. AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater use maps on their worker threads, so the entries are read and changed under
 * the map's lock.
 */
public class AudioCacheMap {
    /**
     * Told the result of removing an entry's file.
     */
    public interface CacheListener {
        void onResult(String key, String path, boolean success);
    }

    /**
     * A shared empty map, never used as a working one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    CacheListener cacheListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * Copies other's entries into this map. An entry downloaded here is kept over one of other's
     * that is not; otherwise other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || !mine.downloaded || theirs.downloaded) {
                    CacheItem copy = item(entry.getKey());
                    copy.state = theirs.state;
                    copy.downloaded = theirs.downloaded;
                    copy.fileName = theirs.fileName;
                    copy.progress = theirs.progress;
                }
            }
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * Sets the entry's state, adding the entry if the map has none, and tells statusListener.
     */
    public void setStatus(String key, CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(key, status);
        }
    }

    /**
     * NONE for a key the map does not hold.
     */
    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void markDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * True when the entry's file is marked downloaded.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The entry's file path; "" for a key the map does not hold.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /**
     * A path in getDirectory() for key's file: the URL's file name after the hash of the URL, so
     * two URLs ending in the same name get different files.
     */
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The directory of the downloaded files, audio_cache in the app's private files.
     */
    public String getDirectory() {
        return new File(NetworkChecker.application().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The entry itself, or CacheItem.empty() for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Reads the map saved under filename in the app's private files (where
     * Context.getFileStreamPath finds it). A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the map to filename in the app's private files.
     */
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().state.name());
                out.writeBoolean(entry.getValue().downloaded);
                out.writeUTF(entry.getValue().fileName);
            }
        } finally {
            out.close();
        }
    }

    // The entry for key, added if the map has none; called under the lock.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
