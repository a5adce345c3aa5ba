/*
 * Wraps a MediaPlayer the caller has already prepared and reports which commands it allows.
 * Seeking is the only command, and seekTo passes the position straight to the player.
 */
package com.alnolor.oussamaanchidsalmane;

import android.media.MediaPlayer;

/** What can be done with a prepared MediaPlayer. */
class PlaybackControls {
    enum Command { SEEK_TO }

    private final MediaPlayer player;

    PlaybackControls(MediaPlayer player) {
        this.player = player;
    }

    /** Seeking needs a known duration (a live stream has none). */
    boolean isSupported(Command command) {
        // A duration of 0 or below, such as the -1 a stream can report, rules out seeking.
        return command == Command.SEEK_TO && player.getDuration() > 0;
    }

    void seekTo(int ms) {
        player.seekTo(ms);
    }
}
