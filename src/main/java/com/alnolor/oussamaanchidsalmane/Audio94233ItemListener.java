package com.alnolor.oussamaanchidsalmane;

final class Audio94233ItemListener implements TrackDataFetcher.ItemListener {
	final Audio94233 outer;
	final AudioItem item;
	Audio94233ItemListener(Audio94233 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackData(TrackData td)
	{
		outer.onTrackData(item, td);
	}
	@Override
	public final void onStatus(String creditsURL, int statusMsg)
	{
		// Only status codes -3 and -1 store the credits URL; every other code is ignored.
		switch (statusMsg) {
			case -3 :
			case -1 :
				outer.creditsUrl = creditsURL;
				break;
		}
	}
}
