/*
 * Immutable holder for one resolved playback source, passed from TrackDataFetcher.fetch to its
 * listener.
 */
package com.alnolor.oussamaanchidsalmane;

import android.net.Uri;

/**
 * What starting playback of an item needs: the source it resolved to.
 */
final class TrackData {
    final Uri source;

    TrackData(Uri source) {
        this.source = source;
    }
}
