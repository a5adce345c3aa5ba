/*
 * Single-method callback that TrackDataFetcher.fetchTrackInfo uses to deliver its result.
 */
package com.alnolor.oussamaanchidsalmane;

/**
 * Receives a track's tags on the UI thread, or null where its source has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
