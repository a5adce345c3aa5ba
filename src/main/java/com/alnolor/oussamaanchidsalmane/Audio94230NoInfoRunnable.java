/*
 * Runs on the fetcher's no-info path for the long-pressed item and leaves dialog 2 showing only
 * the item's URL.
 */
package com.alnolor.oussamaanchidsalmane;

/**
 * Path without track info. It makes the same state switch as Audio94230TrackInfoListener with
 * every info field empty, but it clears the pending item before the item fields change.
 */
final class Audio94230NoInfoRunnable implements Runnable {
    final Audio94230 activity;
    final AudioItem item;

    Audio94230NoInfoRunnable(Audio94230 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio94230.clearPendingTrack(this.activity);
        // Dialog 3 was removed just above, so its title no longer depends on this item.
        Audio94230.clearPendingItem(this.activity);
        this.activity.itemId = this.item.id;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.itemUrl = this.item.url;
        // The text is rebuilt before showDialog(2) so a newly created dialog reads the cleared
        // fields.
        Audio94230.refreshTrackDisplay(this.activity);
        this.activity.trackReady = true;
        this.activity.showDialog(2);
    }
}
