package com.alnolor.oussamaanchidsalmane;

/**
 * Receives the track data or a status for an audio item.
 */
final class Audio94231ItemListener implements TrackDataFetcher.ItemListener {

    private final Audio94231 outer;
    private final AudioItem item;

    Audio94231ItemListener(Audio94231 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        // Playback starts for the item captured when this listener was created, using the track
        // data just received.
        outer.startPlayback(item, trackData);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only statuses -3 and -1 update the activity's audio URL; every other status is ignored.
        switch (status) {
            case TrackDataFetcher.STATUS_NO_NETWORK:
            case TrackDataFetcher.STATUS_NO_RESOURCE:
                // Remember the URL reported with these statuses.
                outer.audioUrl = url;
                break;
            default:
                break;
        }
    }
}
