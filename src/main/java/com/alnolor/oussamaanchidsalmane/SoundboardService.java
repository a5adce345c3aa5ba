package com.alnolor.oussamaanchidsalmane;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Service that turns incoming intent actions into playback calls inherited from AudioService.
 */
public class SoundboardService extends AudioService {
    /**
     * The three literal actions in onStartCommand repeat this prefix by hand, so changing it does
     * not change them.
     */
    private static final String PACKAGE_PREFIX = "com.alnolor.exampleapp.soundboard";
    public static final String ACTION_PLAY = PACKAGE_PREFIX + ".action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE_PREFIX + ".action.PAUSE";
    public static final String ACTION_STOP = PACKAGE_PREFIX + ".action.STOP";
    public static final String ACTION_SKIP = PACKAGE_PREFIX + ".action.SKIP";
    public static final String ACTION_REWIND = PACKAGE_PREFIX + ".action.REWIND";


    public SoundboardService() {}

    /** Used to bind to this service from activities. */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new LocalBinder<SoundboardService>(this);
    }

    /** Called when MediaPlayer is ready. */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Start playback
        setPlaybackState(PlaybackState.Playing);

        // Update notification
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        finishPreparing();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, in which case nothing is done; an action matching none of the
        // branches is also ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {  // Plays, starting playback at start if already playing
                restartPlayback(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                togglePause(true);
            } else if (ACTION_SKIP.equals(action)) {   // Skip (forward)
                skip();
            } else if (ACTION_STOP.equals(action)) {    // Stop playback
                stopPlayback();
            } else if (ACTION_REWIND.equals(action)) {      // Rewind
                rewind();
            } else if ("com.alnolor.exampleapp.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.alnolor.exampleapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.alnolor.exampleapp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // Not restarted by the system if killed
        return START_NOT_STICKY;
    }

    @Override
    protected final void onSourceSet(String source) {}

    /** Restarts audio from the start if it is already playing. */
    @Override
    final void restartPlayback(Intent intent) {
        // Seeking to 0 only happens when already playing and the controls support seeking; in
        // every case the base restart still runs afterwards.
        if (playbackState == PlaybackState.Playing
                && controls != null
                && controls.isSupported(PlaybackControls.Command.SEEK_TO)) {
            controls.seekTo(0);
        }
        super.restartPlayback(intent);
    }

    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackResumed() {}

    @Override
    final void acquireFocus() {
        // Focus is requested only when not already held; if there is no helper or the request is
        // refused, focusState is left as it was, so a later call tries again.
        if (focusState != FocusState.FOCUSED) {
            if (focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    protected final void onPlaybackPosition(String source, long position) {}

    @Override
    protected final void onPlaybackError() {}

    /** Returns the action sent to this service when playing. */
    public final String getPlayAction() { return ACTION_PLAY; }

    /** Returns the action sent to this service when stopping. */
    public final String getStopAction() { return ACTION_STOP; }

    /** Returns the action sent to this service when pausing. */
    public final String getPauseAction() { return ACTION_PAUSE; }

    /** Returns the action sent to this service when skipping. */
    public final String getSkipAction() { return ACTION_SKIP; }

    /** Returns the action sent to this service when seeking back. */
    public final String getRewindAction() { return ACTION_REWIND; }

    @Override
    final int getIdleState() {
        return android.media.session.PlaybackState.STATE_STOPPED;
    }

    @Override
    final int getPausedState() {
        return android.media.session.PlaybackState.STATE_PAUSED;
    }
}
