/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.alnolor.oussamaanchidsalmane;

import android.widget.Toast;

final class Audio94233TrackInfoFailure implements Runnable {
	final Audio94233 outer;
	Audio94233TrackInfoFailure(Audio94233 outer)
	{
		super();
		this.outer = outer;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
