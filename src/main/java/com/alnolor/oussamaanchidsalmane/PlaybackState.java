/*
 * A plain set of four playback states, with no data or behaviour of its own.
 */
package com.alnolor.oussamaanchidsalmane;

/** The states AudioService's player passes through. */
enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
