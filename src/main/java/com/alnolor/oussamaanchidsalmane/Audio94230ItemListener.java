/*
 * Connects one tapped item to TrackDataFetcher: loaded track data goes to
 * Audio94230.onTrackDataLoaded, which starts playback, while a no-network or no-resource status
 * stores the reported URL in the activity's audioUrl through a shared case; every other status is
 * ignored.
 */
package com.alnolor.oussamaanchidsalmane;

/**
 * Passes loaded track data on to the activity.
 */
final class Audio94230ItemListener implements TrackDataFetcher.ItemListener {
    final Audio94230 activity;
    final AudioItem item;

    Audio94230ItemListener(Audio94230 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData data) {
        Audio94230.onTrackDataLoaded(this.activity, this.item, data);
    }

    @Override
    public final void onStatus(String url, int status) {
        switch (status) {
            case TrackDataFetcher.STATUS_NO_NETWORK:
            case TrackDataFetcher.STATUS_NO_RESOURCE:
                this.activity.audioUrl = url;
                break;
            default:
                break;
        }
    }
}
