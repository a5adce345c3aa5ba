/*
 * Receives track info for the long-pressed item of Audio94230 and turns it into dialog 2's text.
 * It drops the progress dialog and the fetch thread, copies the item's id and URL and the info's
 * artist, album and genre into the activity's fields, and has refreshTrackDisplay rebuild the text
 * before dialog 2 opens.
 */
package com.alnolor.oussamaanchidsalmane;

final class Audio94230TrackInfoListener implements TrackInfoListener {
    final Audio94230 activity;
    final AudioItem item;

    Audio94230TrackInfoListener(Audio94230 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the track state is replaced.
        this.activity.removeDialog(3);
        Audio94230.clearPendingTrack(this.activity);
        this.activity.itemId = this.item.id;
        // Track info is optional; when it is null the fields become empty strings, so no stale
        // values from the previous item remain.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // Emptied on both branches, so a previous item's comment never carries over.
        this.activity.trackComment = "";
        this.activity.itemUrl = this.item.url;
        Audio94230.refreshTrackDisplay(this.activity);
        // Marked ready after the display refresh, then the pending item is cleared and dialog 2 is
        // shown.
        this.activity.trackReady = true;
        Audio94230.clearPendingItem(this.activity);
        this.activity.showDialog(2);
    }
}
