/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome as a broadcast with the default category. Loading reads a file
 * through PlaylistStore and rejects it when too old. Expanding builds a new playlist from
 * string-array resources, using the static current playlist as a template. Saving writes the
 * current or just-expanded playlist back out. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static readers can query progress from other
 * components. A CANCEL request arrives through onStartCommand on the main thread and flags the
 * live store or expander that the worker is polling.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.alnolor.oussamaanchidsalmane.Playlist.PlaylistExpander;
import com.alnolor.oussamaanchidsalmane.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves the current playlist on
 * a worker thread and reports the results as broadcasts.
 */
public class Audio94233_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. A successful load or expand replaces it,
	 * EXPAND reads it as the template, and SAVE reads it as the data to write.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the store or expander currently in use so the main thread can cancel it; each load,
	 * save or expand replaces them.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this class, so after one cancel every later load or
	 * expand by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	static final String ACTION_LOAD = "com.example.sampleapp.Audio94233.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.example.sampleapp.Audio94233.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.sampleapp.Audio94233.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.example.sampleapp.Audio94233.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.example.sampleapp.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.example.sampleapp.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.sampleapp.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sampleapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sampleapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sampleapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sampleapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// 1 day = 24 * 60 * 60 * 1000 ms
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.example.sampleapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.sampleapp.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_LOADED = "com.example.sampleapp.Audio94233.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.sampleapp.Audio94233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.sampleapp.Audio94233.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.sampleapp.Audio94233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.example.sampleapp.Audio94233.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the preferences file; updateStatus stores the status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.example.sampleapp.Audio94233.PlaylistManager";

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws on a name that is not
	 * a constant, but updateStatus only ever writes name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio94233_PlaylistManager() {
		super("Audio94233_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, and intents are handled strictly one after another.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxPlaylistAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				Playlist playlist = null;

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename,
							maxPlaylistAgeMilliSecs);

					// A cancel from any of the three sources overrides the result, so a playlist
					// that did load is dropped and CANCELLED_LOADING is reported.
					if (cancelled
							|| store != null && store.isCancelled()
							|| expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {

								final Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										playlistFilename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();

							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFilename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Persisted before the template check, so a missing template still passes through
				// EXPANDING on its way to ERROR_EXPANDING.
				updateStatus(PlaylistStatus.EXPANDING);

				final Playlist templatePlaylist = getCurrentPlaylist();
				if (templatePlaylist != null) {
					// Captured up front so that the cancel and error broadcasts can still name the
					// template.
					final String expandedPlaylistId = templatePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int playlistFilesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int playlistTitlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int playlistDescriptionsResourceId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int playlistTrackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename gives false without reading the extra. A null filename
					// does read it, and if it is true, savePlaylist then fails with ERROR_SAVING.
					final boolean saveAfterExpanded = !""
							.equals(playlistFilename) ? intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist playlist = null;

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else {
						if (templatePlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Stored in the field before expand runs, so a CANCEL arriving
								// during expansion can reach it.
								expander = new PlaylistExpander(
										templatePlaylist.id,
										templatePlaylist.name);
								if (expander != null) {
									final String[] files = res
											.getStringArray(playlistFilesResourceId);
									final String[] titles = res
											.getStringArray(playlistTitlesResourceId);
									final String[] descriptions = res
											.getStringArray(playlistDescriptionsResourceId);
									final String[] trackTypes = res
											.getStringArray(playlistTrackTypesResourceId);
									// Copies the template's metadata onto the expanded playlist.
									expander.description = templatePlaylist.description;
									expander.author = templatePlaylist.author;
									expander.language = templatePlaylist.language;
									expander.imageUrl = templatePlaylist.imageUrl;

									playlist = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation wins even when expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else {
						if (playlist != null) {
							// A later save overwrites this with SAVING and then SAVED or
							// ERROR_SAVING.
							updateStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {

								final Intent broadcastIntent = new Intent();

								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanded) {
								savePlaylist(playlist, playlistFilename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; in every other case it returns null,
	 * leaving the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		store = new PlaylistStore();
		if (store != null) {
			try {
				// Taken before the load, so the time spent reading adds nothing to the computed
				// age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);

				// Status stays LOADING on a cancel. The caller checks cancellation itself.
				if (store.isCancelled() || store.hasError()) // Cancelled, error
				{
					if (store.hasError()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check the playlist's age
					final long playlistAge = now - store.savedTime;

					// A zero or negative max age turns the age check off. A negative age means
					// savedTime is in the future, and that is treated as stale too. For
					// example, with the one-day default of 86,400,000 ms, a file 25 hours old has
					// an age of 90,000,000 ms and is STALE.
					if (maxAgeMilliSecs > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is its
				// subclass; a missing file becomes NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename each fail at once with
		// ERROR_SAVING.
		if (playlist == null || (filename == null || "".equals(filename))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Needed for the expand-then-save path, which arrives here with status EXPANDED; onDestroy
		// relies on SAVING to leave the store alone.
		updateStatus(PlaylistStatus.SAVING);
		store = new PlaylistStore(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Reports whatever status was last set, so every caller updates status first.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandedPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here so that work already running in
		// onHandleIntent can be interrupted
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (store != null) {
					// Assigns the state directly; the store's isCancelled is what loadPlaylist and
					// onHandleIntent check.
					store.state = PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Interrupts a store only while it is reading or parsing, and never during SAVING. An
		// expander is cancelled only while pending or expanding.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isReading() || store.isParsing())) {
				store.state = PlaylistStore.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
