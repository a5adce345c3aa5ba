package com.alnolor.oussamaanchidsalmane;

/**
 * Passes loaded track data on to the activity.
 */
final class Audio94230$16 implements TrackDataFetcher.ItemListener {
    final Audio94230 activity;
    final AudioItem item;

    Audio94230$16(Audio94230 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData data) {
        Audio94230.onTrackDataLoaded(this.activity, this.item, data);
    }

    @Override
    public final void onStatus(String msg, int errorDomain) {
        // Only error domains -3 and -1 keep the message on the activity; the rest are dropped.
        switch (errorDomain) {
            case -3:
            case -1:
                this.activity.errorMessage = msg;
                break;
            default:
                break;
        }
    }
}
