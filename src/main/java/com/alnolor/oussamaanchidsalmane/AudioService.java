/*
 * Base for a playback service around one MediaPlayer. Callers route intents to restartPlayback,
 * handleUrl, togglePause, skip, rewind and stopPlayback, and subclasses supply the notification
 * actions, session state codes and hooks that report what happened. prepare() creates or resets
 * the player, sets the source and starts asynchronous preparation. onPrepared is left to the
 * subclass: until finishPreparing() runs, controls stays null, so skip, rewind and the position
 * report in stopPlayback do nothing. playbackState, player, controls and focusState are shared by
 * every method and reset together in stopPlayback.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

/**
 * Plays one source at a time with a MediaPlayer, reports its state to a MediaSession and shows it
 * in a notification whose buttons send the subclass's actions back to the service. The source
 * comes as an intent's data, its title in EXTRA_TITLE.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String EXTRA_TITLE = "com.alnolor.oussamaanchidsalmane.extra.TITLE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** How far skip() and rewind() move, in ms. */
    private static final int SEEK_STEP = 10000;

    /**
     * Local enum states, distinct from android.media.session.PlaybackState, which is used only for
     * the session.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Non-null only between finishPreparing() and the next prepare() or stopPlayback(); it doubles
     * as the flag that the player is prepared.
     */
    PlaybackControls controls;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper focusHelper;
    /**
     * Created lazily in prepare() and nulled after release in stopPlayback(), so null means no
     * player exists.
     */
    MediaPlayer player;
    MediaSession session;
    private String source;
    private String title;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
        session = new MediaSession(this, getClass().getSimpleName());
        session.setActive(true);
    }

    @Override
    public void onDestroy() {
        // stopPlayback skips the release when no player exists. It must run before
        // session.release() because it reports the Stopped state to the session.
        stopPlayback();
        session.release();
        super.onDestroy();
    }

    /** Moves the player to the state and reports it to the media session. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Stopped keeps the subclass's idle code. Only Playing and Paused act on the player, so
        // Playing must be set on a prepared player.
        int code = getIdleState();
        if (state == PlaybackState.Playing) {
            player.start();
            code = android.media.session.PlaybackState.STATE_PLAYING;
        } else if (state == PlaybackState.Paused) {
            player.pause();
            code = getPausedState();
        } else if (state == PlaybackState.Preparing) {
            code = android.media.session.PlaybackState.STATE_BUFFERING;
        }
        // Position is reported as unknown, at normal speed 1.0.
        session.setPlaybackState(new android.media.session.PlaybackState.Builder()
                .setState(code, android.media.session.PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    /** Posts the playback notification, or updates it, with the text. */
    void setNotificationText(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from Android 8.0 (API 26). Creating a channel whose id
        // already exists does not add a second one, so this runs on every text change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_rew, "Rewind", serviceIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_pause, "Pause", serviceIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_ff, "Skip", serviceIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                        serviceIntent(getStopAction()));
        // Reusing NOTIFICATION_ID replaces the previous notification, and stopPlayback cancels it
        // by the same id. setOngoing keeps the user from swiping it away.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent serviceIntent(String action) {
        // All four buttons share request code 0, but their actions differ, so they get distinct
        // PendingIntents. FLAG_IMMUTABLE exists from API 23, and older versions pass no flags.
        // getClass() addresses the concrete subclass.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    String getTrackTitle() {
        return title;
    }

    /** Called once the player is prepared. */
    void finishPreparing() {
        // This is the only place controls is created, once the player is prepared.
        controls = new PlaybackControls(player);
    }

    /** Plays the intent's source, or the current one when it has none, from the start. */
    void restartPlayback(Intent intent) {
        // With no data, the previous source is kept and played again from the start.
        if (intent.getData() != null) {
            setSource(intent);
        }
        prepare();
    }

    private void setSource(Intent intent) {
        source = intent.getDataString();
        title = intent.getStringExtra(EXTRA_TITLE);
        onSourceSet(source);
    }

    private void prepare() {
        // Preparation goes on whether or not focus is granted; a refusal only leaves focusState as
        // it was.
        acquireFocus();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset() returns the reused player to the idle state so setDataSource can be called
            // again.
            player.reset();
        }
        // Cleared before the new source loads, so skip and rewind ignore the previously prepared
        // track.
        controls = null;
        try {
            player.setDataSource(this, Uri.parse(source));
        } catch (IOException e) {
            // A source that can't be set takes the same path as a playback error: the player is
            // released, focus is given up and onPlaybackError is reported.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // Buffering is reported before prepareAsync, so the session shows it while the player
        // loads.
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** Pauses a playing track; resumes a paused one when resume is true. */
    void togglePause(boolean resume) {
        // Only Playing and Paused are acted on; in Preparing or Stopped this does nothing.
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            // The position is read after pausing, so the reported value is where playback actually
            // stopped.
            onPlaybackPosition(source, player.getCurrentPosition());
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Paused && resume) {
            // Focus may have been lost while paused, so it is requested again before starting.
            acquireFocus();
            setPlaybackState(PlaybackState.Playing);
            onPlaybackResumed();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            // Passing resume=false means this path only ever pauses; AudioFocusHelper calls it on
            // a focus loss.
            togglePause(false);
        }
    }

    /** Resumes a paused track (the one already set: the intent is not needed for it). */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            togglePause(true);
        }
    }

    void skip() {
        if (controls != null && controls.isSupported(PlaybackControls.Command.SEEK_TO)) {
            // Moves 10 s ahead, for example from 30000 ms to 40000 ms. Nothing happens until the
            // track is prepared and supports seeking.
            controls.seekTo(player.getCurrentPosition() + SEEK_STEP);
        }
    }

    void rewind() {
        if (controls != null && controls.isSupported(PlaybackControls.Command.SEEK_TO)) {
            // Clamped at zero: rewinding from 4000 ms goes to 0, not -6000.
            controls.seekTo(Math.max(0, player.getCurrentPosition() - SEEK_STEP));
        }
    }

    /** Releases the player, gives up focus and takes the notification away. */
    void stopPlayback() {
        if (player != null) {
            // Only a prepared track has a position worth reporting.
            if (controls != null) {
                onPlaybackPosition(source, player.getCurrentPosition());
            }
            // The player is released before setPlaybackState(Stopped), which works because the
            // Stopped branch never touches the player.
            player.release();
        }
        setPlaybackState(PlaybackState.Stopped);
        player = null;
        controls = null;
        // Focus is given up even when it wasn't held.
        focusHelper.abandonFocus();
        focusState = FocusState.NO_FOCUS;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        onPlaybackStopped();
    }

    /** The intent's URL becomes the source, and plays. */
    void handleUrl(Intent intent) {
        // Unlike restartPlayback, the intent's data always replaces the source and title here.
        setSource(intent);
        prepare();
    }

    void acquireFocus() {
        if (focusHelper.requestFocus(android.media.AudioManager.STREAM_MUSIC)) {
            // A refused request leaves focusState unchanged.
            focusState = FocusState.FOCUSED;
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // A finished track stops everything rather than looping or advancing. Its position is
        // still reported, because controls is still set at that point.
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        stopPlayback();
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    protected abstract void onSourceSet(String source);

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackResumed();

    /**
     * Called on pause, and on stop of a prepared track, with the position in ms.
     */
    protected abstract void onPlaybackPosition(String source, long position);

    protected abstract void onPlaybackError();

    /** The MediaSession state code reported when stopped. */
    abstract int getIdleState();

    /** The MediaSession state code reported when paused. */
    abstract int getPausedState();

    /**
     * These action strings become the intents behind the notification's Pause, Stop, Skip and
     * Rewind buttons.
     */
    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();
}
