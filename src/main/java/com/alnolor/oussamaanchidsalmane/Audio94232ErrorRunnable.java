/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.alnolor.oussamaanchidsalmane;

import android.widget.Toast;

final class Audio94232ErrorRunnable implements Runnable {

    private final Audio94232 outer;

    Audio94232ErrorRunnable(Audio94232 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
