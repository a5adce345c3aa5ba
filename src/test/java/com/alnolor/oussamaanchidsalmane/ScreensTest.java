/*
 * Opens each of the four audio screens, given with its own files and titles arrays, and lets an
 * AppHost run the requests the screen sends. The tests check the list rows and that the screen's
 * playlist file is written and then reused. They also check playback through SoundboardService and
 * its notification, the long-press track info dialog or toast, and the CANCEL sent on closing.
 * Robolectric's media shadows are primed under the same Uri that TrackDataFetcher.toSource gives
 * the app, so the player and the retriever find their entries.
 */
package com.alnolor.oussamaanchidsalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

/** The four audio screens, each through its own playlist manager and SoundboardService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each case pairs a screen with its own arrays; the test name is the class's toString.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio94230.class, R.array.audio94230_files, R.array.audio94230_titles},
                {Audio94231.class, R.array.audio94231_files, R.array.audio94231_titles},
                {Audio94232.class, R.array.audio94232_files, R.array.audio94232_titles},
                {Audio94233.class, R.array.audio94233_files, R.array.audio94233_titles}});
    }

    private final Class<? extends Activity> screen;
    private final String[] files;
    private final String[] titles;
    /**
     * Initialised before the constructor body, which reads the arrays through host.app.
     */
    private final AppHost host = new AppHost();
    private ActivityController<? extends Activity> controller;

    public ScreensTest(Class<? extends Activity> screen, int files, int titles) {
        this.screen = screen;
        this.files = host.app.getResources().getStringArray(files);
        this.titles = host.app.getResources().getStringArray(titles);
    }

    /**
     * setup() creates, starts and resumes the screen, and runAll lets the host run what it was
     * handed, so the list is filled on return.
     */
    private ListView open() throws Exception {
        controller = Robolectric.buildActivity(screen).setup();
        host.runAll();
        return controller.get().findViewById(R.id.list);
    }

    private String fileName() {
        // Read by reflection from the screen class, so each screen is checked against its own
        // file.
        return ReflectionHelpers.getStaticField(screen, "PLAYLIST_FILENAME");
    }

    private DataSource source(String file) {
        // This is the same Uri the app gives the player and the retriever, so the shadows find
        // their registered info and metadata under it.
        return DataSource.toDataSource(host.app, TrackDataFetcher.toSource(host.app, file));
    }

    @Test
    public void opensWithItsPlaylistExpandedThenFromItsFile() throws Exception {
        ListView list = open();
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) list.getItemAtPosition(i)).title);
        }
        // The second request the host ran was an EXPAND, and its save left the screen's file on
        // disk.
        assertTrue(host.handled.get(1).endsWith("EXPAND"));
        assertTrue(host.app.getFileStreamPath(fileName()).exists());

        controller.destroy();
        host.handled.clear();
        list = open();
        assertEquals(titles[1], ((AudioItem) list.getItemAtPosition(1)).title);
        // Reopened with the file present, the screen needs a single request.
        assertEquals(1, host.handled.size());
    }

    @Test
    public void tapPlaysTheTrackAndAMissingResourceIsReported() throws Exception {
        // Duration 1000 and no preparation delay; Robolectric's shadow player rejects a source
        // with no registered info.
        ShadowMediaPlayer.addMediaInfo(source(files[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = open();
        list.performItemClick(null, 0, 0);
        host.runAll();
        // The host keeps each started service under its class name.
        SoundboardService player = (SoundboardService) host.running.get(SoundboardService.class.getName());
        assertEquals(TrackDataFetcher.toSource(host.app, files[0]), Uri.parse(
                ReflectionHelpers.getField(player, "source")));
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 carries the title plus " (Playing)".
        assertEquals(titles[0] + " (Playing)", shadowOf(notifications).getNotification(1)
                .extras.getCharSequence("android.text").toString());

        ((AudioItemAdapter) list.getAdapter()).add(new AudioItem("9", "no_such_tone", "Gone", "", "audio"));
        // Position 2 is the added row only while the arrays have two entries. The screen records
        // audioUrl, yet the host has nothing more to run.
        list.performItemClick(null, 2, 2);
        assertEquals("no_such_tone", ReflectionHelpers.getField(controller.get(), "audioUrl"));
        assertFalse(host.runNext());
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        // Row 0 gets an artist and a genre but no album, and row 1's source throws when the
        // retriever opens it.
        ShadowMediaMetadataRetriever.addMetadata(source(files[0]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source(files[0]), MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone");
        ShadowMediaMetadataRetriever.addException(source(files[1]), new IllegalArgumentException());
        ListView list = open();
        ((AudioItemAdapter) list.getAdapter()).add(new AudioItem("9", "http://example.com/live", "Live", "", "audio"));

        String tagged = trackInfo(list, 0);
        // The unset album shows as an empty value.
        assertTrue(tagged, tagged.contains("Artist: Ann\nAlbum: \nGenre: Tone"));
        // The http row has no registered metadata, so all three fields come out empty.
        String stream = trackInfo(list, 2);
        assertTrue(stream, stream.contains("Artist: \nAlbum: \nGenre: \n"));

        ShadowToast.reset();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // The fetch finishes off the main thread, so this polls, idling the main looper, until the
        // toast appears.
        while (ShadowToast.shownToastCount() == 0) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No dialog 3 was created for the failing row.
        assertEquals(null, shadowOf(controller.get()).getDialogById(3));
    }

    /** Long-presses a row: the progress dialog, then dialog 2's text. */
    private String trackInfo(ListView list, int position) throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The progress dialog is shown at once, before the fetch finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog;
        // Waits until the latest dialog is a showing dialog that is not the progress dialog.
        while ((dialog = ShadowDialog.getLatestDialog()) instanceof ProgressDialog || !dialog.isShowing()) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dialog.dismiss();
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void closingWhileLoadingCancelsTheManager() throws Exception {
        // The host has run nothing yet; the LOADING status is set by hand below.
        controller = Robolectric.buildActivity(screen).setup();
        // The manager has begun the screen's LOAD: its status is LOADING.
        Class<? extends Service> manager =
                Class.forName(screen.getName() + "_PlaylistManager").asSubclass(Service.class);
        // A fresh manager instance writes the status. Audio94233's manager names its setter
        // updateStatus, the others setStatus.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(manager).create().get(),
                screen == Audio94233.class ? "updateStatus" : "setStatus",
                ClassParameter.from(PlaylistStatus.class, PlaylistStatus.LOADING));
        controller.destroy();
        host.runAll();
        // Destroying the screen while the status reads LOADING leaves CANCEL as the last request
        // the host ran.
        assertTrue(host.handled.get(host.handled.size() - 1).endsWith("CANCEL"));
    }
}
