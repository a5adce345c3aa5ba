/*
 * Keeps per-URL download state in an in-memory HashMap that implements CacheStore, and travels as
 * a Parcelable between AudioCacheLoader, AudioCacheSaver and their callers. Setters go through
 * item(), which creates an entry on first write, while getters go through getItem(), which never
 * adds one. Only setStatus notifies the registered listener; progress, path and finished changes
 * are silent.
 */
package com.alnolor.oussamaanchidsalmane;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URL. Its files go to the app's audio cache folder. The listener is not
 * parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    /** The item of the URL, added where it is missing. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing URL yields a fresh empty item on each call, so changes made to it never reach
        // the map. Getters therefore report NONE, empty strings, 0 and false for unknown URLs.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // The folder is only named here; nothing in this class creates it.
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        if (listener != null) {
            // The listener hears every status write, even one that repeats the current status.
            listener.onStatusChanged(url, status);
        }
    }

    @Override
    public void setFilePath(String url, String filePath) {
        CacheItem item = item(url);
        item.filePath = filePath;
        // The file name is the path's last segment; for example, ".../audio/abc" gives "abc".
        item.fileName = new File(filePath).getName();
    }

    @Override
    public void setFinished(String url, boolean finished) {
        item(url).finished = finished;
    }

    @Override
    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).finished;
    }

    @Override
    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String getFileName(String url) {
        return getItem(url).fileName;
    }

    @Override
    public String createFilePath(String url) {
        // nameUUIDFromBytes gives a name-based UUID, so the same URL always maps to the same file
        // name. That name contains only hex digits and dashes, whatever characters the URL has.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the items are written, so the listener does not survive parcelling. The items'
        // order follows the HashMap's iteration.
        out.writeTypedList(new ArrayList<>(items.values()));
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (CacheItem item : in.createTypedArrayList(CacheItem.CREATOR)) {
                // The map is rebuilt keyed by each item's url field, which item() sets to the same
                // value as its key.
                map.items.put(item.url, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
