/*
 * Wraps AudioManager's focus request and release for one AudioService. It also listens for focus
 * changes, writing a loss straight into the service's focusState and pausing its playback.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Context;
import android.media.AudioManager;

/** Asks the AudioManager for audio focus for an AudioService, and gives it up. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Returns whether focus was granted. */
    boolean requestFocus(int streamType) {
        // Always asks for long-term gain on the given stream; a refusal just returns false.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    /** Another app took the focus: a playing track pauses, and the next play asks again. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // AudioManager's loss codes are all negative, so permanent, transient and duck losses are
        // treated alike and gains are ignored. A paused track resumes only through
        // AudioService.togglePause, which asks for focus again.
        if (focusChange < 0) {
            service.focusState = FocusState.NO_FOCUS;
            service.pauseIfPlaying();
        }
    }
}
