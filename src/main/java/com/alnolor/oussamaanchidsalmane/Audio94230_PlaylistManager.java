/*
 * Runs playlist work in the background: LOAD reads a saved playlist file and checks its age,
 * EXPAND builds a fuller playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Intents are handled one at a time on the IntentService
 * worker thread. CANCEL is caught in onStartCommand on the main thread and sets flags the worker
 * checks. Each status change is stored in private shared preferences, so the static read methods
 * can query it even when the service is not running. Results go out as broadcasts, and the static
 * current playlist is updated before each success broadcast.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94230_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while main-thread callbacks such as onDestroy
     * read it; setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy use it to cancel a running load.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance, and LOAD and EXPAND intents handled after it end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared playlist that EXPAND and SAVE start from; LOAD and EXPAND replace it on success, and
     * setCurrentPlaylist lets other code replace it.
     */
    private static Playlist currentPlaylist;

    //========================================================================
    // Static (utility) methods

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the stored status, so it reflects the last setStatus
     * call even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are missing; a stored string that is
     * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.audioplayer.Audio94230.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //========================================================================
    // Constructing objects methods

    public Audio94230_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio94230" + "_PlaylistManager");
    }

    //========================================================================
    // Service lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish and only a load still reading or parsing is marked cancelled.
        // An expansion is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {

            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isParsing()) {
                    playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isExpanding()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.Audio94230.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so readers see LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // Defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

                // A null or empty filename skips loading and ends as ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of three cancel signals counts: the sticky flag, the loader's state, or
                    // a cancelled expander still held in the field from an earlier EXPAND in this
                    // instance.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // NOTE! We set this before broadcasting, so listeners can see it.
                                currentPlaylist = playlist;
                                localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(localIntent);
                            }
                        } else {
                            // DON'T change status - we've already set the correct error status
                            final Intent localIntent = new Intent();
                            // The status extra tells receivers why loading failed, e.g. NOT_FOUND,
                            // STALE or ERROR_LOADING as set by loadPlaylist.
                            localIntent.setAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(localIntent);
                        }
                    } else {
                        // A cancelled load leaves the status LOADING inside loadPlaylist; it
                        // becomes CANCELLED_LOADING here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.example.audioplayer.Audio94230.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared playlist, so a LOAD or setCurrentPlaylist must
                // have supplied one; without it the result is ERROR_EXPANDING.
                Playlist fromPlaylist = currentPlaylist;

                if (fromPlaylist != null) {
                    boolean saveAfterExpanding = false;
                    Playlist toPlaylist = null;
                    // Kept so error broadcasts can name the source playlist.
                    String expandedId = fromPlaylist.id;

                    // Callers must supply all four ids: a missing extra gives 0, which is not a
                    // valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test; if saving is requested, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL already received stops the expansion here, before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;

                    } else if (fromPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding, so a CANCEL or
                            // onDestroy arriving during expand can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                            if (playlistExpander != null) {
                                String filesStr[] = resources.getStringArray(filesResId);
                                String titlesStr[] = resources.getStringArray(titlesResId);
                                String descriptionsStr[] = resources.getStringArray(descriptionsResId);
                                String trackTypesStr[] = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copies the source's description, author, language and image URL
                                // onto the expander before building.
                                expander.description = fromPlaylist.description;
                                expander.author = fromPlaylist.author;
                                expander.language = fromPlaylist.language;
                                expander.imageUrl = fromPlaylist.imageUrl;
                                toPlaylist = expander.expand(filesStr, titlesStr, descriptionsStr, trackTypesStr).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);

                    } else if (toPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (toPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // NOTE! We set this before broadcasting, so listeners can see it.
                            currentPlaylist = toPlaylist;
                            localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", toPlaylist.id);

                            sendBroadcast(localIntent);
                        }

                        // Saving runs after the broadcast on the same thread, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(toPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.example.audioplayer.Audio94230.PlaylistManager.action.SAVE".equals(action)) {

                // Set before savePlaylist so onDestroy sees SAVING and leaves the loader alone;
                // savePlaylist itself reports a null playlist or filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));

            } else if ("com.example.audioplayer.Audio94230.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL action is handled by onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still being handled on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.Audio94230.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which again cancels any pending or running
                // expansion; the CANCEL intent is still passed to the superclass, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //========================================================================
    // Minor methods
    //========================================================================
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.example.audioplayer.Audio94230.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status; filename and playlist id are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // Broadcasts the Intent to receivers in this application
        sendBroadcast(localIntent);
    }

    /**
     * Loads a stored playlist file. Returns null when the file is missing, older than
     * the given age, cancelled or unreadable; the status records which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
        Playlist result = null;

        // Stored in the field before loading so a CANCEL or onDestroy can mark this load cancelled
        // while it reads.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Read before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled load returns null and leaves the status as LOADING; one with an
                // error returns null with ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long age = now - playlistLoader.savedTime;
                    // A maxAge of zero or less turns off the age check. A savedTime in the future
                    // gives a negative age and counts as STALE. E.g. a file saved 2 hours ago
                    // under the one-day default is FRESH.
                    if (maxAgeMilisecs <= 0 || (age >= 0 && age <= maxAgeMilisecs)) {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader with a store wrapping this playlist.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent localIntent = new Intent();
                localIntent.setAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(localIntent);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
