/*
 * Runs when the fetcher finds no tags for the long-pressed item. Clearing the task and the item
 * before the fields are rewritten leaves Audio94231 with no pending fetch once dialog 2 appears,
 * and rebuilding the text before showDialog(2) lets a newly created dialog read the current
 * values.
 */
package com.alnolor.oussamaanchidsalmane;

final class Audio94231NoInfoRunnable implements Runnable {

    private final Audio94231 outer;
    private final AudioItem item;

    Audio94231NoInfoRunnable(Audio94231 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Artist, album, genre and
        // comment stay empty.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.clearItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

}
