/*
 * Called on the no-tags path for the long-pressed item of Audio94232. The pending fetch thread and
 * item are cleared before the fields change, and refreshTrackInfoText runs before showDialog(2) so
 * a newly created dialog shows the current title and description.
 */
package com.alnolor.oussamaanchidsalmane;

final class Audio94232NoInfoRunnable implements Runnable {

    private final Audio94232 outer;
    private final AudioItem item;

    Audio94232NoInfoRunnable(Audio94232 activity, AudioItem item) {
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
