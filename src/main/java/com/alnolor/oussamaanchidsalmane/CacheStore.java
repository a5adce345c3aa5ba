/*
 * Per-URL download bookkeeping, implemented by AudioCacheMap. Setters record a download's
 * progress, status, file path and completion, getters read them back, and a single StatusListener
 * hears status changes.
 */
package com.alnolor.oussamaanchidsalmane;

/**
 * Cached downloads by URL: each item's file, progress and status.
 */
public interface CacheStore {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    CacheItem getItem(String url);

    /** The folder the downloaded files go to. */
    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItem.Status status);

    /**
     * In AudioCacheMap this is the only setter that notifies the listener, and
     * setProgressAndStatus reaches the listener through it.
     */
    void setStatus(String url, CacheItem.Status status);

    void setFilePath(String url, String filePath);

    void setFinished(String url, boolean finished);

    boolean containsItem(String url);

    /** Whether the item's download finished. */
    boolean isCached(String url);

    CacheItem.Status getStatus(String url);

    String getFilePath(String url);

    String getFileName(String url);

    /** A path in the cache folder unique to the URL. */
    String createFilePath(String url);
}
