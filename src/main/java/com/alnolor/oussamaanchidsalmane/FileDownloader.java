/*
 * Downloads one URL per intent on the IntentService worker thread, streaming the response body to
 * a file. Each stage is announced by a broadcast carrying the URL and target path. Requests queue
 * and run one at a time. A cancel must not wait behind them, so onStartCommand records the
 * cancelled URL at once in a volatile field that the copy loop checks between buffers.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. Without OVERWRITE the body goes to a ".part" file that
 * replaces TO_PATH only once whole. A cancelled or failed download leaves no partial file.
 * Cancelling is handled in onStartCommand(Intent, int, int).
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.example.audioplayer.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.audioplayer.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.example.audioplayer.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.audioplayer.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.example.audioplayer.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.example.audioplayer.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.example.audioplayer.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";

    /**
     * The URL whose download is to stop. onStartCommand writes it on the main thread while
     * onHandleIntent reads it on the worker thread.
     */
    private volatile String cancelledUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent broadcast(String action, String url, String path) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel already took effect in onStartCommand; here it is only dequeued.
            return;
        }
        final String url = intent.getStringExtra(EXTRA_FROM_URI);
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
        final File target = new File(path);
        // With OVERWRITE this is the same File object as target, which the identity check file ==
        // target below relies on to skip the rename.
        final File file = intent.getBooleanExtra(EXTRA_OVERWRITE, false) ? target : new File(path + ".part");
        // Cleared per request, so a URL cancelled earlier doesn't stop a later download of it.
        cancelledUrl = null;
        sendBroadcast(broadcast(BROADCAST_DOWNLOADING, url, path));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // getResponseCode sends the request and waits for the response status.
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any 2xx passes: 206 / 100 is 2. A 404 gives 4 and throws, so the catch below sends
            // ERROR with "HTTP 404 ..." as its message.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // Parameters are stripped before the check, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg". With no unacceptable list, or no Content-Type header, every type
            // passes.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // try-with-resources closes both streams before the outcome is decided, so the file is
            // fully written before it is renamed or deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read and before that buffer is written, so a cancel stops
                    // the copy within one 8192-byte buffer.
                    if (url.equals(cancelledUrl)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            // A cancel arriving after the last buffer but before this check still counts, and the
            // file is removed.
            if (url.equals(cancelledUrl)) {
                file.delete();
                sendBroadcast(broadcast(BROADCAST_CANCELLED, url, path));
            } else if (file == target || file.renameTo(target)) {
                // AUTOPLAY is copied from the request only onto the DOWNLOADED broadcast,
                // defaulting to false.
                sendBroadcast(broadcast(BROADCAST_DOWNLOADED, url, path)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
            } else {
                throw new IOException("Unable to write " + path);
            }
        } catch (IOException e) {
            // With OVERWRITE this deletes TO_PATH itself, so a failed overwrite leaves no file at
            // that path.
            file.delete();
            sendBroadcast(broadcast(BROADCAST_ERROR, url, path).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the ones that leave by an exception.
                connection.disconnect();
            }
        }
    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect here
     * rather than waiting behind the download in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only one URL is held, so a second cancel replaces the first.
            cancelledUrl = intent.getStringExtra(EXTRA_FROM_URI);
        }
        // super queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
