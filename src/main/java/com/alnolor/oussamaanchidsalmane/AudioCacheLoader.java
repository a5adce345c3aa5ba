/*
 * Loads the download cache that AudioCacheSaver wrote to app-private storage and answers with one
 * broadcast per request, on the IntentService worker thread. onHandleIntent builds a LOADED intent
 * carrying the filename and fills it through read(). If reading fails, it switches the action to
 * ERROR and the intent carries no cache extra.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and broadcasts LOADED with the cache, or
 * ERROR where the file can't be read. A missing file (the first run) loads an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.example.audioplayer.extra.AUDIO_CACHE";
    static final String BROADCAST_LOADED = "com.example.audioplayer.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.example.audioplayer.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Both outcomes echo EXTRA_FILENAME, so a receiver can tell which file the answer is
        // about.
        final Intent result = new Intent(BROADCAST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            result.putExtra(EXTRA_AUDIO_CACHE, read(filename));
        } catch (IOException | IllegalArgumentException e) {
            // An IllegalArgumentException comes from Status.valueOf meeting a name not in the
            // enum. A truncated file surfaces as an EOFException, which is an IOException.
            result.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(result);
    }

    /** The items as AudioCacheSaver writes them. */
    private AudioCacheMap read(String filename) throws IOException {
        final AudioCacheMap cache = new AudioCacheMap();
        // A missing file is not an error: the caller gets an empty cache and a LOADED broadcast.
        if (!getFileStreamPath(filename).exists()) {
            return cache;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            // The leading int is the item count. The fields below must be read in the same order
            // and types AudioCacheSaver writes them, or every later item is misread. A count of
            // zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                item.url = in.readUTF();
                item.filePath = in.readUTF();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.finished = in.readBoolean();
                // Items are keyed by URL, so a URL that appears twice in the file keeps its later
                // entry.
                cache.items.put(item.url, item);
            }
        }
        return cache;
    }
}
