package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The offline cache index: one CacheItem per track URI. Setters create missing entries and report
 * every change to statusCallback. It holds at most maxSize entries: the eldest goes first, and its
 * cached file is deleted, the outcome going to deleteCallback. Methods are synchronized, because
 * the loader, saver and updater use maps on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean result);
    }

    /** A shared map that stands for "no map"; compared by identity. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /** Folder of the cached files. AudioCacheService sets it when it is created. */
    private static volatile String directory = "";

    public volatile CacheHandle.StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;
    private final int maxSize;
    /** Entries in the order they were added. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteCallback cb) {
        this.maxSize = maxSize;
        deleteCallback = cb;
    }

    /** App-specific external storage needs no permission from API 19; the files folder is the fallback. */
    static void setDirectoryFrom(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        directory = new File(base, "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The entry itself, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The file of the entry keyed so, or, for anything else, the file named so in the folder. */
    public synchronized String getCachedFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getAbsolutePath();
    }

    /** FileDownloader writes to the same name: the cached file's path with ".part" added. */
    public String getTempPath(String key) {
        return getCachedFilePath(key) + ".part";
    }

    public synchronized String getDownloadPath(String key) {
        return getItem(key).downloadPath;
    }

    public synchronized void setDownloadPath(String key, String path) {
        CacheItem item = entry(key);
        if (!path.equals(item.downloadPath)) {
            item.downloadPath = path;
            changed(item);
        }
    }

    public synchronized void setState(String key, CacheItem.CacheState s) {
        setBytesState(key, entry(key).bytes, s);
    }

    public synchronized void setBytes(String key, int bytes) {
        setBytesState(key, bytes, entry(key).state);
    }

    public synchronized void setBytesState(String key, int bytes, CacheItem.CacheState s) {
        CacheItem item = entry(key);
        if (item.bytes != bytes || item.state != s) {
            item.bytes = bytes;
            item.state = s;
            changed(item);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = entry(key);
        if (item.cached != flag) {
            item.cached = flag;
            changed(item);
        }
    }

    /** Copies the other map's entries into this one; the other map's entry wins a clash. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = other.copies();
        synchronized (this) {
            for (CacheItem item : copies) {
                items.put(item.key, item);
            }
            trim();
        }
    }

    private synchronized List<CacheItem> copies() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.key, item.fileName);
            copy.state = item.state;
            copy.cached = item.cached;
            copy.downloadPath = item.downloadPath;
            copy.bytes = item.bytes;
            copies.add(copy);
        }
        return copies;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, fileNameFor(key));
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void changed(CacheItem item) {
        CacheHandle.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(item.key, item.state);
        }
    }

    private void trim() {
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            final CacheItem item = eldest.next();
            eldest.remove();
            final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
            if (item.cached && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean success) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleted(item.key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * The same URI always gets the same name, known before its file exists; the URI's last
     * segment stays readable at the end of it.
     */
    private static String fileNameFor(String key) {
        String id = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        String segment = Uri.parse(key).getLastPathSegment();
        return segment == null ? id : id + "-" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The index file: the entry count, then per entry key, state, flag, file name, download path, bytes. */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.key);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.cached);
            data.writeUTF(item.fileName);
            data.writeUTF(item.downloadPath);
            data.writeInt(item.bytes);
        }
        data.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(data.readUTF(), "");
            String state = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state " + state);
            }
            item.cached = data.readBoolean();
            item.fileName = data.readUTF();
            item.downloadPath = data.readUTF();
            item.bytes = data.readInt();
            map.items.put(item.key, item);
        }
        return map;
    }
}
