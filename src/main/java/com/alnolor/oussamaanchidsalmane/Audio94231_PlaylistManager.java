package com.alnolor.oussamaanchidsalmane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlists. Being an IntentService, it executes the
 * requests one at a time, in the order in which they arrive in its Intent queue.
 * Cancelling is handled in onStartCommand(Intent, int, int).
 */
public class Audio94231_PlaylistManager extends IntentService {

    /*
     * Broadcast intent actions.
     */
    public static final String BROADCAST_INTENT_PLAYLIST_LOADED =
            "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_INTENT_PLAYLIST_NOT_LOADED =
            "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_INTENT_PLAYLIST_SAVED =
            "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_INTENT_PLAYLIST_EXPANDED =
            "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_INTENT_ERROR =
            "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.broadcast.ERROR";

    /*
     * Intent service (PlaylistManager service) action to load a Playlist.
     * Specify the Playlist filename in the extra PlaylistManager.extra.FILENAME.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.action.LOAD";

    /*
     * Intent service (PlaylistManager service) action to expand the currently loaded Playlist.
     */
    public static final String ACTION_EXPAND_PLAYLIST = "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.action.EXPAND";

    /*
     * Intent service (PlaylistManager service) action to save a Playlist.
     * Specify the Playlist filename in the extra PlaylistManager.extra.FILENAME.
     */
    public static final String ACTION_SAVE_PLAYLIST = "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.action.SAVE";

    /*
     * Intent service (PlaylistManager service) action to cancel the service.
     */
    public static final String ACTION_CANCEL = "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager.action.CANCEL";

    /*
     * Intent service (PlaylistManager service) sends this extra with the error
     * broadcast. Value is the name of the service's PlaylistStatus.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_STATUS =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.STATUS";

    /*
     * Intent service (PlaylistManager service) expects to be sent this extra when sending
     * one of the intents with an action of ACTION_LOAD_PLAYLIST, ACTION_EXPAND_PLAYLIST
     * or ACTION_SAVE_PLAYLIST.
     * The extra is the filename of a Playlist.
     */
    public static final String EXTRA_PLAYLIST_FILENAME =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.FILENAME";

    /*
     * Intent service (PlaylistManager service) expects to be sent this extra with an
     * intent of action ACTION_EXPAND_PLAYLIST.
     * Value is the resource ID of file names (String[]).
     */
    public static final String EXTRA_PLAYLIST_FILES_RES_ID =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.FILES_RES_ID";

    /*
     * Intent service (PlaylistManager service) expects to be sent this extra with an
     * intent of action ACTION_EXPAND_PLAYLIST.
     * Value is the resource ID of the track titles (String[]).
     */
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.TITLES_RES_ID";

    /*
     * Intent service (PlaylistManager service) expects to be sent this extra with an intent
     * of action ACTION_EXPAND_PLAYLIST.
     * Value is the resource ID of the descriptions (String[]).
     */
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /*
     * Intent service (PlaylistManager service) expects to be sent this extra with an
     * intent of action ACTION_EXPAND_PLAYLIST. If the value is true, the Playlist
     * after being expanded is saved to a file.
     */
    public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Intent service (PlaylistManager service) expects to be sent this extra with an intent
     * of action ACTION_EXPAND_PLAYLIST.
     * Value is the resource ID of the track types per track (String[]).
     */
    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Intent service (PlaylistManager service) expects to be sent this extra with an
     * intent of action ACTION_LOAD_PLAYLIST, so that it knows the time until the
     * Playlist is considered obsolete.
     * The value is the maximum age of a Playlist in milliseconds.
     */
    public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Intent service (PlaylistManager service) sends this extra with an intent of
     * action BROADCAST_INTENT_PLAYLIST_NOT_LOADED.
     * Value is the name of the service's PlaylistStatus.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_STATUS_NOT_LOADED =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.STATUS";

    /*
     * Intent service (PlaylistManager service) sends this extra with an intent of
     * action BROADCAST_INTENT_PLAYLIST_EXPANDED or BROADCAST_INTENT_ERROR.
     * Value is the ID of the Playlist concerned.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.alnolor.oussamaanchidsalmane.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so the loaded or expanded Playlist outlives this service instance. Only successful
     * load, successful expand and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio94231_PlaylistManager() {
        super("Audio94231_PlaylistManager");
        // Each new instance starts at UNKNOWN. The status persisted by an earlier run may still
        // say something else until setStatus is called.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads, is not cancelled, has no store error and is fresh. A
     * store error sets ERROR_LOADING; a cancel leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {

        Playlist pl = null;

        this.store = new Playlist.PlaylistStore();
        if (store != null) {

            try {
                // Load the Playlist from a file.
                long now = System.currentTimeMillis();
                store.load(this, playlistFilename);
                if (!store.isCancelled()) {
                    // Example: with maxAge 86400000 and a file saved 90000000 ms ago, the result
                    // is STALE. A savedTime in the future (negative age) is also STALE. A maxAge
                    // of 0 or less disables the age check.
                    if (!store.hasError()) {
                        // Age of the saved Playlist.

                        long age = now - store.savedTime;

                        // Is the Playlist too old to use?

                        if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {

                            setStatus(PlaylistStatus.STALE);

                        } else {

                            pl = store.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

            } catch (FileNotFoundException e) {

                // This catch must stay before the IOException catch. FileNotFoundException is a
                // subclass, so Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return pl;
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without binding.
     * The preferences file name must match setStatus. Returns UNKNOWN when nothing is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {

            if (prefs.contains("STATUS")) {
                // Stored names must match PlaylistStatus constants. valueOf throws
                // IllegalArgumentException for any other name, so renaming a constant affects
                // previously stored values.
                retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }

        }

        return retVal;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio94231_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading and also as saving, because an expand may save afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio94231_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio94231_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist pl) {
        Audio94231_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {

            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);

            if (store != null) {

                try {

                    store.save(this, playlistFilename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_INTENT_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
                    sendBroadcast(intent);
                    // The early return keeps a successful save from reaching the error status
                    // below.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);

    }

    /**
     * commit() writes synchronously, so the stored status is current before any broadcast that
     * follows. broadcastError reads this field, so callers must set the status first.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.alnolor.oussamaanchidsalmane.Audio94231.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());

                editor.commit();

            }

        }

    }

    /**
     * The error intent carries the current status name. Filename and ID extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // This is an error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While SAVING, the store is left to finish. Otherwise a store still reading or parsing is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isReading() || store.isParsing())) {
                // If the PlaylistStore is busy, stop it.
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename reports ERROR_LOADING without touching the store.
                if ((filename != null) && (!"".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancel always reports
                    // CANCELLED_LOADING even if a Playlist was built.
                    if ((cancelled)
                            || ((store != null) && (store.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {

                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS_NOT_LOADED,
                                status.name());
                        notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                                filename);

                        sendBroadcast(notLoadedIntent);

                    } else {

                        if (playlist != null) {

                            // Let the activity know that the Playlist was loaded.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_INTENT_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current Playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one. The status stays
                            // FRESH.
                            setCurrentPlaylist(playlist);

                            loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                                    filename);

                            sendBroadcast(loadedIntent);

                        }

                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;

                Playlist currentPlaylist = Audio94231_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // All four resource IDs are required. 0 is not a valid resource ID, so
                    // getStringArray cannot resolve it.
                    int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A null filename still makes this true when the extra is set. savePlaylist
                    // then reports ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrives before expansion starts skips the expansion work and
                    // the reports below.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    } else {

                        if (currentPlaylist != null) {


                            Resources resources = getResources();

                            if (resources != null) {

                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // from the main thread. The id and name come from the current
                                // Playlist.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {

                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.language = currentPlaylist.language;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();


                                }
                            }


                        }

                    }

                    // Cancellation takes precedence over both a missing and a built Playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            // Let the activity know that the Playlist was expanded.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_INTENT_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current Playlist is replaced before EXPANDED is broadcast. Any
                            // save happens afterwards, so the status then moves on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            setCurrentPlaylist(playlist);

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            sendBroadcast(expandedIntent);

                        }

                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // Saves the static current Playlist. If it is null, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }

        }

    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect here
     * rather than waiting behind the request in progress. stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                this.cancelled = true;

                if (this.store != null) {
                    this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();

            }

        }

        // super queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);

    }

}
