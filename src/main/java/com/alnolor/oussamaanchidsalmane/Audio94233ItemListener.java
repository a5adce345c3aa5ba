/*
 * Forwards TrackDataFetcher callbacks for one AudioItem to an Audio94233: track data goes on with
 * its item, and two failure statuses record the URL on the activity.
 */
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
	public final void onTrackData(TrackData trackData)
	{
		outer.onTrackData(item, trackData);
	}
	@Override
	public final void onStatus(String url, int status)
	{
		// Only status codes -3 and -1 store the URL; every other code is ignored.
		switch (status) {
			case TrackDataFetcher.STATUS_NO_NETWORK :
			case TrackDataFetcher.STATUS_NO_RESOURCE :
				outer.audioUrl = url;
				break;
		}
	}
}
