/*
 * Robolectric tests that drive SoundboardService through intents and check audio focus, the
 * MediaPlayer's source and position, the media session's state and the notification. setUp
 * registers two sources with ShadowMediaPlayer: a one-minute raw resource and a stream whose
 * duration is -1. send delivers one intent with a rising start id and idles the main looper. play
 * also advances the clock, so the shadow player's position moves by that many seconds. Private
 * state is read through package-level fields and, for the session, by reflection.
 */
package com.alnolor.oussamaanchidsalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for the actions that have no constant on SoundboardService, such as URL and
     * PLAY_IF_PAUSED.
     */
    private static final String ACTION = "com.alnolor.exampleapp.soundboard.action.";
    private static final Uri TONE = Uri.parse("android.resource://com.alnolor.oussamaanchidsalmane/raw/tone");
    private static final Uri STREAM = Uri.parse("http://example.com/live.mp3");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager audio =
            shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    private final ServiceController<SoundboardService> controller =
            Robolectric.buildService(SoundboardService.class).create();
    private final SoundboardService service = controller.get();
    private int startId;

    @Before
    public void setUp() {
        // MediaInfo(60000, 0) means a 60-second duration and no preparation delay, so preparing
        // completes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TONE), new MediaInfo(60000, 0));
        MediaInfo live = new MediaInfo(60000, 0);
        // A duration of -1 gives the stream no length, which is the case where skipping must not
        // move the position.
        live.duration = -1;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, STREAM), live);
    }

    private void send(String action, Uri source) {
        // Each intent gets the next start id, and the title extra is always Tone, which the
        // notification text then shows.
        controller.withIntent(new Intent(action, source, app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TITLE, "Tone")).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(Uri source, int seconds) {
        send(SoundboardService.ACTION_PLAY, source);
        // idleFor advances the clock, and the shadow player's position with it; 15 seconds puts it
        // at 15000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ShadowMediaPlayer player() {
        // Shadows whatever player the service holds at the moment of the call.
        return shadowOf(service.player);
    }

    private int sessionState() {
        // Reads the session's last PlaybackState through its private field.
        return ReflectionHelpers.<android.media.session.PlaybackState>getField(service.session,
                "mPlaybackState").getState();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the notification the service posts; the result is null once it has been
        // cancelled.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void playAsksFocusPlaysTheSourceAndRestartsIt() {
        play(TONE, 5);
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        assertEquals(TONE, player().getSourceUri());
        assertTrue(service.player.isPlaying());
        // Five seconds of idling after the start give position 5000.
        assertEquals(5000, service.player.getCurrentPosition());
        assertEquals(android.media.session.PlaybackState.STATE_PLAYING, sessionState());
        assertEquals("Tone (Playing)", shadowOf(notification()).getContentText());

        // Playing the same source again restarts it from 0 instead of resuming.
        play(TONE, 0);
        assertTrue(service.player.isPlaying());
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void notificationActionsSendPauseStopSkipAndRewindToTheService() {
        play(TONE, 0);
        String actions = "";
        for (Notification.Action action : notification().actions) {
            Intent sent = shadowOf(action.actionIntent).getSavedIntent();
            assertTrue(shadowOf(action.actionIntent).isServiceIntent());
            assertEquals(SoundboardService.class.getName(), sent.getComponent().getClassName());
            actions += sent.getAction() + " ";
        }
        // Order matters: rewind, pause, skip, stop, each a service PendingIntent aimed at
        // SoundboardService.
        assertEquals(SoundboardService.ACTION_REWIND + " " + SoundboardService.ACTION_PAUSE + " "
                + SoundboardService.ACTION_SKIP + " " + SoundboardService.ACTION_STOP + " ", actions);
    }

    @Test
    public void pauseTogglesAndTheConditionalActionsActOnlyInTheirState() {
        play(TONE, 1);
        // PAUSE toggles: the first pauses and the second resumes.
        send(SoundboardService.ACTION_PAUSE, null);
        assertFalse(service.player.isPlaying());
        assertEquals(service.getPausedState(), sessionState());
        send(SoundboardService.ACTION_PAUSE, null);
        assertTrue(service.player.isPlaying());

        // The conditional actions do nothing in the wrong state: PLAY_IF_PAUSED while playing and
        // PAUSE_IF_PLAYING while paused leave the player as it is.
        send(ACTION + "PLAY_IF_PAUSED", null);
        assertTrue(service.player.isPlaying());
        send(ACTION + "PAUSE_IF_PLAYING", null);
        assertFalse(service.player.isPlaying());
        send(ACTION + "PAUSE_IF_PLAYING", null);
        assertFalse(service.player.isPlaying());
        send(ACTION + "PLAY_IF_PAUSED", null);
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void skipAndRewindMoveOnlyWithinASeekableTrack() {
        play(TONE, 15);
        // Skip adds 10 seconds and rewind takes 10 off, so 15000 becomes 25000 and then 15000
        // again.
        send(SoundboardService.ACTION_SKIP, null);
        assertEquals(25000, service.player.getCurrentPosition());
        send(SoundboardService.ACTION_REWIND, null);
        assertEquals(15000, service.player.getCurrentPosition());

        // On the stream, whose duration is -1, skip leaves the position at 15000.
        play(STREAM, 15);
        send(SoundboardService.ACTION_SKIP, null);
        assertEquals(15000, service.player.getCurrentPosition());
    }

    @Test
    public void stopReleasesThePlayerFocusAndNotification() {
        play(TONE, 1);
        // Kept before STOP because the service drops its player; the old shadow must reach END,
        // meaning it was released.
        ShadowMediaPlayer released = player();
        send(SoundboardService.ACTION_STOP, null);
        assertEquals(ShadowMediaPlayer.State.END, released.getState());
        // Focus must be abandoned with the very listener it was requested with.
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        assertNull(notification());
        assertEquals(service.getIdleState(), sessionState());
    }

    @Test
    public void urlBecomesTheSourceAndPlays() {
        // A URL intent's data becomes the player's source directly.
        send(ACTION + "URL", STREAM);
        assertEquals(STREAM, player().getSourceUri());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void errorsEndPlaybackAndRefusedFocusIsAskedForAgain() {
        play(TONE, 1);
        // An error ends playback fully: the player is dropped, the notification removed and the
        // session returned to idle.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(service.player);
        assertNull(notification());
        assertEquals(service.getIdleState(), sessionState());

        Uri missing = Uri.parse("file:///missing.mp3");
        // Setting this URI as the data source throws IOException, which also leaves no player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, missing), new IOException());
        play(missing, 0);
        assertNull(service.player);

        // A refused focus request leaves NO_FOCUS; the next play asks again, and a grant gives
        // FOCUSED.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(TONE, 0);
        assertEquals(FocusState.NO_FOCUS, service.focusState);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play(TONE, 0);
        assertEquals(FocusState.FOCUSED, service.focusState);
    }

    @Test
    public void bindingHandsTheServiceBack() {
        // The binder must hand back the very service instance.
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(app, SoundboardService.class));
        assertSame(service, binder.getService());
    }
}
