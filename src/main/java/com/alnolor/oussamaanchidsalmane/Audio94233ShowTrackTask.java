package com.alnolor.oussamaanchidsalmane;

/**
 * Same as the track info listener with no info: artist, album, genre and details are left blank.
 */
final class Audio94233ShowTrackTask implements Runnable {
	final Audio94233 outer;
	final AudioItem item;
	Audio94233ShowTrackTask(Audio94233 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearTrackInfoItem();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackDetails = "";
		outer.trackType = item.type;
		outer.refreshTrackInfoText();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
