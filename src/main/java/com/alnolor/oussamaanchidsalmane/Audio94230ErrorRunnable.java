/*
 * Removing dialog 3 drops the cached progress dialog, so the next long press builds a new one
 * titled with its own item; no track field is written.
 */
package com.alnolor.oussamaanchidsalmane;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast; the current track state is left as it was.
 */
final class Audio94230ErrorRunnable implements Runnable {
    final Audio94230 activity;

    Audio94230ErrorRunnable(Audio94230 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
