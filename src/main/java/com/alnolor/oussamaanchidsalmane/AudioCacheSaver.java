/*
 * Persists an AudioCacheMap, received as a parcelable extra, to app-private storage on the worker
 * thread. It uses the binary layout AudioCacheLoader reads back, then broadcasts SAVED or ERROR
 * with the filename echoed.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache AUDIO_CACHE to the app's file FILENAME and broadcasts SAVED, or ERROR where
 * it can't be written.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.example.audioplayer.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.example.audioplayer.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
        final Intent result = new Intent(BROADCAST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        // MODE_PRIVATE replaces any existing file, so each save rewrites the whole cache.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            // The count comes first, then six fields per item. Changing this order or adding a
            // field needs the same change in AudioCacheLoader.read.
            out.writeInt(cache.items.size());
            for (CacheItem item : cache.items.values()) {
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes, which leads to the ERROR broadcast.
                out.writeUTF(item.url);
                out.writeUTF(item.filePath);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.finished);
            }
        } catch (IOException e) {
            result.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(result);
    }
}
