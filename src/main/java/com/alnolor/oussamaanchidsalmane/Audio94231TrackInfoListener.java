/*
 * Fills the activity's track-info fields from a lookup result, then closes dialog 3 and opens
 * dialog 2. Title and description always come from the item; a null result blanks artist, album
 * and genre.
 */
package com.alnolor.oussamaanchidsalmane;

final class Audio94231TrackInfoListener implements TrackInfoListener {

    private final Audio94231 outer;
    private final AudioItem item;

    Audio94231TrackInfoListener(Audio94231 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoGenre = info.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        // Marked ready only after every field is set and the text refreshed.
        outer.trackInfoReady = true;
        outer.clearItem();
        outer.showDialog(2);
    }

}
