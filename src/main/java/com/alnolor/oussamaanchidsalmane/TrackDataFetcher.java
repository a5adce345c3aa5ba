/*
 * Turns an AudioItem's url into a playable Uri and decides whether it can play now. fetch does
 * this synchronously on the caller's thread and reports either a TrackData or a negative status
 * code to an ItemListener. fetchTrackInfo instead reads artist, album and genre on a new thread
 * and posts exactly one Runnable, chosen by readTrackInfo, back to the UI thread. Both paths share
 * toSource, so a missing raw resource is detected the same way in each.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Resolves an AudioItem's url to the source to play, and reads a source's tags.
 */
final class TrackDataFetcher {

    /** Status for an item whose raw resource does not exist. */
    static final int STATUS_NO_RESOURCE = -1;
    /** Status for a stream while no network is available. */
    static final int STATUS_NO_NETWORK = -3;

    /**
     * Exactly one of the two methods is called per fetch.
     */
    interface ItemListener {
        void onTrackData(TrackData trackData);

        void onStatus(String url, int status);
    }

    private TrackDataFetcher() {}

    /**
     * A raw resource name becomes its android.resource URI (null where there is no such
     * resource); any URI is taken as it is.
     */
    static Uri toSource(Context context, String url) {
        // For example, a bare name like "tone" has no scheme and is looked up as a raw resource,
        // while a url starting with https: returns at once.
        Uri uri = Uri.parse(url);
        if (uri.getScheme() != null) {
            return uri;
        }
        int resId = context.getResources().getIdentifier(url, "raw", context.getPackageName());
        return resId == 0 ? null : Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/" + resId);
    }

    /**
     * Only http and https count as streams, and the comparison is case-sensitive; file and content
     * URIs never need the network.
     */
    private static boolean isStream(Uri source) {
        return "http".equals(source.getScheme()) || "https".equals(source.getScheme());
    }

    /** Called on the UI thread; the listener is called back on it. */
    static void fetch(Context context, AudioItem item, ItemListener listener) {
        Uri source = toSource(context, item.url);
        // A missing resource is reported before the network is consulted.
        if (source == null) {
            listener.onStatus(item.url, STATUS_NO_RESOURCE);
        } else if (isStream(source) && !NetworkChecker.isAvailable()) {
            listener.onStatus(item.url, STATUS_NO_NETWORK);
        } else {
            listener.onTrackData(new TrackData(source));
        }
    }

    /**
     * Reads the item's tags on a worker thread, then runs on the UI thread: the listener with
     * the tags (null where the source has none), noInfo for a stream, whose tags can't be read,
     * or failure where reading fails.
     */
    static Thread fetchTrackInfo(final Activity activity, final AudioItem item,
            final TrackInfoListener listener, final Runnable noInfo, final Runnable failure) {
        // The worker does the blocking read and then only posts, so the listener and both fallback
        // Runnables always run on the UI thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // readTrackInfo runs on the worker, and runOnUiThread receives the Runnable it
                // chose.
                activity.runOnUiThread(readTrackInfo(activity, item, listener, noInfo, failure));
            }
        });
        worker.start();
        // Returned so callers can keep or interrupt it; the worker itself never checks for
        // interruption.
        return worker;
    }

    /**
     * Does all the reading here, so the Runnable it returns only delivers a result.
     */
    private static Runnable readTrackInfo(Activity activity, AudioItem item,
            final TrackInfoListener listener, Runnable noInfo, Runnable failure) {
        Uri source = toSource(activity, item.url);
        // A missing resource counts as failure, not noInfo.
        if (source == null) {
            return failure;
        }
        if (isStream(source)) {
            return noInfo;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(activity, source);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // The result is null only when all three tags are missing. Otherwise TrackInfo turns
            // the missing ones into empty strings; for example, an artist alone gives an empty
            // album and genre.
            final TrackInfo info = artist == null && album == null && genre == null
                    ? null : new TrackInfo(artist, album, genre);
            // info is computed before this point, so the UI-thread Runnable never touches the
            // retriever after it is released.
            return new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfo(info);
                }
            };
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException, a RuntimeException, for a source it
            // cannot open, and that case ends here.
            return failure;
        } finally {
            // The finally releases the retriever after either return. An exception from release is
            // swallowed so it cannot replace the chosen Runnable.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing is left to free.
            }
        }
    }
}
