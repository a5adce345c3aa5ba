/*
 * On receiving track info, closes dialog 3 and fills the activity's track fields from the item and
 * the info. It then refreshes the text, marks the info ready and shows dialog 2. All fields are
 * set before showDialog, and artist, album and genre are cleared when the info is null.
 */
package com.alnolor.oussamaanchidsalmane;

final class Audio94233TrackInfoListener implements TrackInfoListener {
	final Audio94233 outer;
	final AudioItem item;
	Audio94233TrackInfoListener(Audio94233 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackTitle = item.title;
		// Null info blanks artist, album and genre so values from an earlier track are not kept.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackDetails = "";
		outer.trackType = item.type;
		outer.refreshTrackInfoText();
		outer.trackInfoReady = true;
		outer.clearTrackInfoItem();
		outer.showDialog(2);
	}
}
