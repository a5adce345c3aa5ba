/*
 * Runs the same request-and-broadcast checks against each of four IntentService playlist managers,
 * picked by a parameter index. setUp builds the manager's seventeen action, broadcast and extra
 * strings and method references to its static current playlist and status readers. It then
 * registers a receiver for the manager's five broadcasts and creates the service. Each test sets
 * or clears the current playlist and sends requests through send, which idles the worker looper
 * and then the main looper. assertReport then checks the last broadcast and the stored status. A
 * file written by one request's save is read back by a later load in the same test, from the app's
 * private files.
 */
package com.alnolor.oussamaanchidsalmane;

import static com.alnolor.oussamaanchidsalmane.Audio94232_PlaylistManager.*;
import static com.alnolor.oussamaanchidsalmane.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The four playlist managers, each sent its own intents as its screen would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    // A manager's keys: its requests, broadcasts and extras, each a prefix and one of these names.
    private static final String[] NAMES = {"LOAD", "EXPAND", "SAVE", "CANCEL", "PLAYLIST_LOADED",
            "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR", "FILENAME",
            "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID",
            "SAVE_AFTER_EXPANDING", "STATUS", "PLAYLIST_ID"};
    /**
     * Positions in NAMES and keys: 0 to 3 are requests, 4 to 8 broadcasts and 9 to 16 extras.
     * keys() switches prefix at LOADED and FILENAME, so this order must stay in step with NAMES.
     */
    private static final int LOAD = 0, EXPAND = 1, SAVE = 2, CANCEL = 3, LOADED = 4,
            NOT_LOADED = 5, SAVED = 6, EXPANDED = 7, ERROR = 8, FILENAME = 9, FILES = 10,
            TITLES = 11, DESCRIPTIONS = 12, TYPES = 13, SAVE_AFTER = 14, STATUS = 15, ID = 16;

    /**
     * The runner puts the index after the text, so parameter 2 runs as Audio94232.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio9423{0}")
    public static List<Object[]> managers() {
        // Each single index picks a case of the switch in setUp; 3 falls to the default.
        return Arrays.asList(new Object[][] {{0}, {1}, {2}, {3}});
    }

    private final int manager;
    private Class<? extends IntentService> type;
    private String[] keys;
    /**
     * These are references to the manager's static getter and setter, so the current playlist
     * outlives the service instance and must be cleared in setUp.
     */
    private Supplier<Playlist> current;
    private Consumer<Playlist> setCurrent;
    /**
     * Joins the stored status and three flags into one string, such as "LOADING truefalsefalse",
     * which is compared against status(PlaylistStatus).
     */
    private Function<ContextWrapper, String> status;
    private IntentService service;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver saw during the latest send; send clears it first.
     */
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagersTest(int manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        switch (manager) {
            case 0:
                type = Audio94230_PlaylistManager.class;
                keys = keys("com.example.audioplayer.Audio94230.PlaylistManager.action.",
                        "com.example.audioplayer.Audio94230.PlaylistManager.broadcast.",
                        "com.example.audioplayer.PlaylistManager.extra.");
                current = Audio94230_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audio94230_PlaylistManager::setCurrentPlaylist;
                status = c -> Audio94230_PlaylistManager.readStatus(c) + " "
                        + Audio94230_PlaylistManager.isLoadingOrExpanding(c)
                        + Audio94230_PlaylistManager.isExpanding(c)
                        + Audio94230_PlaylistManager.isSavingOrExpanding(c);
                break;
            case 1:
                type = Audio94231_PlaylistManager.class;
                keys = keys("com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.action.",
                        "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.broadcast.",
                        "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.");
                current = Audio94231_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audio94231_PlaylistManager::setCurrentPlaylist;
                status = c -> Audio94231_PlaylistManager.getStatus(c) + " "
                        + Audio94231_PlaylistManager.isLoading(c)
                        + Audio94231_PlaylistManager.isExpanding(c)
                        + Audio94231_PlaylistManager.isSaving(c);
                break;
            case 2:
                type = Audio94232_PlaylistManager.class;
                // With a null extra prefix the extra keys come out as "null" plus the name. The
                // arraycopy below overwrites those eight, indices 9 to 16, in NAMES order.
                keys = keys(PLAYLIST_MANAGER_ACTION_PREFIX, PLAYLIST_MANAGER_BROADCAST_PREFIX, null);
                // Its extra keys are spelt apart from one another.
                System.arraycopy(new String[] {EXTRA_FILENAME, EXTRA_FILES_RES_ID,
                        EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID,
                        EXTRA_SAVE_AFTER_EXPANDING, EXTRA_STATUS, EXTRA_PLAYLIST_ID}, 0, keys,
                        FILENAME, 8);
                current = Audio94232_PlaylistManager::getLoadedPlaylist;
                setCurrent = Audio94232_PlaylistManager::setLoadedPlaylist;
                status = c -> Audio94232_PlaylistManager.readStatus(c) + " "
                        + Audio94232_PlaylistManager.isLoadingOrExpanding(c)
                        + Audio94232_PlaylistManager.isExpanding(c)
                        + Audio94232_PlaylistManager.isSavingOrExpanding(c);
                break;
            default:
                type = Audio94233_PlaylistManager.class;
                keys = keys("com.example.sampleapp.Audio94233.PlaylistManager.action.",
                        "com.example.sampleapp.Audio94233.PlaylistManager.broadcast.",
                        "com.example.sampleapp.PlaylistManager.extra.");
                current = Audio94233_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audio94233_PlaylistManager::setCurrentPlaylist;
                status = c -> Audio94233_PlaylistManager.readStatus(c) + " "
                        + Audio94233_PlaylistManager.isLoading(c)
                        + Audio94233_PlaylistManager.isExpanding(c)
                        + Audio94233_PlaylistManager.isSaving(c);
        }
        // The current playlist is static, so otherwise a playlist left by an earlier test or
        // manager would be taken as a template or saved.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // Indices 4 to 8 are the five broadcasts: loaded, not loaded, saved, expanded and error.
        for (int i = LOADED; i <= ERROR; i++) {
            filter.addAction(keys[i]);
        }
        // An intent's categories must all be in the filter, so this lets through broadcasts that
        // carry the default category; intents with no categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // create() runs onCreate, which starts the IntentService's worker looper that send idles;
        // the service is never started through startService.
        service = Robolectric.buildService(type).create().get();
    }

    @Test
    public void savesAndLoadsPlaylistFiles() throws Exception {
        // There is no current playlist yet, so saving reports ERROR with ERROR_SAVING.
        send(SAVE, FILENAME, "list");
        assertReport(ERROR, ERROR_SAVING);

        Playlist saved = new Playlist("p1", "Tones");
        saved.tracks.add(new AudioItem("7", "http://example.com/a.mp3", "Song", "Live", "audio"));
        setCurrent.accept(saved);
        send(SAVE, FILENAME, "list");
        // Qualified because the int SAVED shadows the statically imported status.
        assertReport(SAVED, PlaylistStatus.SAVED);

        setCurrent.accept(null);
        send(LOAD, FILENAME, "list");
        assertReport(LOADED, FRESH);
        // The loaded playlist replaces the cleared current one field for field; describe prints
        // unset fields as "null" on both sides.
        assertEquals(describe(saved), describe(current.get()));

        // 90,000,000 ms is 25 hours back. At that age the file is refused as STALE, while the file
        // just written loaded as FRESH.
        app.getFileStreamPath("list").setLastModified(System.currentTimeMillis() - 90000000L);
        send(LOAD, FILENAME, "list");
        assertReport(NOT_LOADED, STALE);

        send(LOAD, FILENAME, "other");
        assertReport(NOT_LOADED, NOT_FOUND);

        // A LOAD with no file name gives the ERROR broadcast, not NOT_LOADED.
        send(LOAD);
        assertReport(ERROR, ERROR_LOADING);

        // A file that reads but does not parse is an error.
        try (FileOutputStream out = app.openFileOutput("list", Context.MODE_PRIVATE)) {
            out.write("{not a playlist".getBytes("UTF-8"));
        }
        send(LOAD, FILENAME, "list");
        // Unlike a missing name, a file that fails to parse reports through NOT_LOADED, with
        // ERROR_LOADING as its status.
        assertReport(NOT_LOADED, ERROR_LOADING);
    }

    @Test
    public void expandsTemplateFromStringArraysThenSaves() {
        // No template is set, so expanding fails at once.
        send(EXPAND);
        assertReport(ERROR, ERROR_EXPANDING);

        Playlist template = new Playlist("t1", "Tones");
        template.description = "Two tones";
        template.author = "Studio";
        template.language = "en";
        template.imageUrl = "http://example.com/t.png";
        setCurrent.accept(template);
        // Without its array ids the expansion throws and the status stays at EXPANDING.
        assertThrows(Resources.NotFoundException.class, () -> ReflectionHelpers.callInstanceMethod(
                service, "onHandleIntent", ClassParameter.from(Intent.class, new Intent(keys[EXPAND]))));
        // The call above ran onHandleIntent on this thread rather than through send, so the
        // exception reached assertThrows instead of the worker looper.
        assertEquals(status(EXPANDING), status.apply(app));

        // Every manager expands with the audio94231 arrays. The ids go in as int extras, the file
        // name as a String and the save flag as a boolean.
        send(EXPAND, FILES, R.array.audio94231_files, TITLES, R.array.audio94231_titles,
                DESCRIPTIONS, R.array.audio94231_descriptions, TYPES, R.array.audio94231_types,
                FILENAME, "list", SAVE_AFTER, true);
        // This one request yields EXPANDED first, carrying the template id, and SAVED last,
        // because SAVE_AFTER_EXPANDING is set.
        assertEquals(keys[EXPANDED], received.get(0).getAction());
        assertEquals("t1", received.get(0).getStringExtra(keys[ID]));
        assertReport(SAVED, PlaylistStatus.SAVED);
        // The template's fields come first, then one track per array position. Each track holds
        // that position as its id, then file, title, description and type from the four arrays.
        String expanded = "t1 Tones Two tones Studio en http://example.com/t.png"
                + "|0 tone_a Low Tone A short low tone audio|1 tone_b High Tone A short high tone audio";
        assertEquals(expanded, describe(current.get()));

        setCurrent.accept(null);
        // Loading the file back gives the same text, so the save wrote the expanded playlist, not
        // the template.
        send(LOAD, FILENAME, "list");
        assertReport(LOADED, FRESH);
        assertEquals(expanded, describe(current.get()));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() {
        // CANCEL is handled before the LOAD, and the LOAD that follows still reports as cancelled.
        send(CANCEL);
        send(LOAD, FILENAME, "list");
        assertReport(ERROR, CANCELLED_LOADING);

        // A template is set so that EXPAND gets past its missing-template error. The cancel from
        // the first request still applies.
        setCurrent.accept(new Playlist("t1", "Tones"));
        send(EXPAND);
        assertReport(ERROR, CANCELLED_EXPANDING);
    }

    private static String[] keys(String action, String broadcast, String extra) {
        String[] keys = new String[NAMES.length];
        for (int i = 0; i < keys.length; i++) {
            // i below 4 takes the action prefix, below 9 the broadcast prefix, else the extra
            // prefix; keys[SAVE] is the action prefix plus "SAVE".
            keys[i] = (i < LOADED ? action : i < FILENAME ? broadcast : extra) + NAMES[i];
        }
        return keys;
    }

    /** Starts the manager with a request (extras as key index, value pairs), as startService would. */
    private void send(int action, Object... extras) {
        Intent request = new Intent(keys[action]);
        // Extras come in pairs, a key index and then its value. Integer and Boolean values go in
        // as primitives, and anything else is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            String key = keys[(Integer) extras[i]];
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                request.putExtra(key, (int) value);
            } else if (value instanceof Boolean) {
                request.putExtra(key, (boolean) value);
            } else {
                request.putExtra(key, (String) value);
            }
        }
        // Cleared before the start so that assertReport sees only this request's broadcasts.
        received.clear();
        // IntentService queues the intent on its worker looper, so nothing runs until that looper,
        // read from its mServiceLooper field, is idled.
        service.onStartCommand(request, 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // The worker runs first so its broadcasts get queued; idling the main looper then delivers
        // them to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast is the given one; its status extra (where sent) and the stored status match. */
    private void assertReport(int broadcast, PlaylistStatus expected) {
        // Earlier broadcasts of the same request, such as EXPANDED before SAVED, are not checked
        // here.
        Intent last = received.get(received.size() - 1);
        assertEquals(keys[broadcast], last.getAction());
        // Only ERROR and NOT_LOADED are checked for a status extra.
        if (broadcast == ERROR || broadcast == NOT_LOADED) {
            assertEquals(expected.name(), last.getStringExtra(keys[STATUS]));
        }
        assertEquals(status(expected), status.apply(app));
    }

    private static String status(PlaylistStatus s) {
        // EXPANDING counts as loading and as saving, so it gives "EXPANDING truetruetrue", while
        // SAVED gives "SAVED falsefalsefalse". Managers 1 and 3 are held to this through isLoading
        // and isSaving.
        return s + " " + (s == LOADING || s == EXPANDING) + (s == EXPANDING)
                + (s == SAVING || s == EXPANDING);
    }

    /**
     * Joins the playlist fields, then "|" and each track's fields, so two playlists compare with a
     * single assertEquals.
     */
    private static String describe(Playlist p) {
        String text = String.join(" ", p.id, p.name, p.description, p.author, p.language, p.imageUrl);
        for (AudioItem t : p.tracks) {
            text += "|" + String.join(" ", t.id, t.url, t.title, t.description, t.type);
        }
        return text;
    }
}
