/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome by broadcast. LOAD reads a file through a PlaylistStore and, when it is
 * fresh enough, keeps the result in the static loadedPlaylist. EXPAND builds a new playlist from
 * that one plus four string-array resources and can then save it. SAVE writes loadedPlaylist to a
 * file. Each step records its PlaylistStatus both in a field and in private shared preferences, so
 * other components can check progress through readStatus and the is... helpers. CANCEL is acted on
 * in onStartCommand, which flags the running store or expander.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio94232_PlaylistManager extends IntentService {
	/**
	 * Actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL, and each is matched against the
	 * whole intent action with equals.
	 */
	static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com."
	  + "alnolor.demoplayer.Audio94232.PlaylistManager.ac"
	  + "tion.";
	/**
	 * Names the preferences file whose "STATUS" key setStatus writes and readStatus reads.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ne"
	  + "wanony.demoplayer.Audio94232.PlaylistManager";
	/**
	 * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, and every one is sent with CATEGORY_DEFAULT.
	 */
	static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "c"
	  + "om.alnolor.demoplayer.Audio94232.PlaylistManager."
	  + "broadcast.";
	/**
	 * The extra keys a screen sends or reads, spelt as onHandleIntent reads them and the
	 * broadcasts carry them.
	 */
	static final String EXTRA_FILENAME = "com.alnolor.demoplayer"
	  + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.alnolor"
	  + ".demoplayer.PlaylistManager.extra." + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.newan"
	  + "ony.demoplayer.PlaylistManager.extra." + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.newan"
	  + "ony.demoplayer.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.newan"
	  + "ony.demoplayer.PlaylistManager.extra." + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alnolor.demoplayer.PlaylistManager"
	  + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	static final String EXTRA_STATUS = "com.alnolor.demoplayer.PlaylistManager."
	  + "extra.STATUS";
	/**
	 * Holds the playlist id in PLAYLIST_EXPANDED broadcasts and, when one is known, in ERROR
	 * broadcasts from EXPAND.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.alnolor.demoplayer.PlaylistManager"
	  + ".extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance: a later EXPAND or SAVE handled by a new
	 * instance still finds the playlist left by LOAD, EXPAND or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * touch them while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistStore fileTask;
	/**
	 * Mirrors the last value setStatus stored, and broadcastError copies it into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by the same instance
	 * ends as a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Loads the playlist from the given file. Returns null when the file is
	 * missing, older than the given age or cannot be read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist result = null;
		// Replaced on each call so that a CANCEL reaches the store that is reading now.
		fileTask = new Playlist.PlaylistStore();
		if (fileTask != null) {
			try {
				// Taken before the read, so time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				fileTask.load(this, fileName);
				// A cancelled store yields null and leaves the status unchanged, normally
				// LOADING; one with an error yields null with ERROR_LOADING.
				if (!fileTask.isCancelled() && !fileTask.hasError()) {
					// The age is measured from the savedTime held by the store after load.
					final long loadAge = now - fileTask.savedTime;
					// A maxAge of zero or less turns off the age check. A negative age (saved in
					// the future) counts as STALE. With the one-day default of 86,400,000 ms, a
					// file written 25 hours ago is STALE.
					if (maxAgeMilliseconds <= 0
						|| (loadAge >= 0 && loadAge <= maxAgeMilliseconds)) {
						// FRESH is the only outcome that produces a playlist.
						result = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileTask.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored values come from name() in
	 * setStatus, so valueOf maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context
			.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus
				.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Success sends PLAYLIST_SAVED with FILENAME. A null playlist, a null or empty name, or an
	 * IOException falls through to ERROR_SAVING and an ERROR broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistStore(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast
					.setAction(PLAYLIST_MANAGER_BROADCAST_PREFIX
						+ "PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast
					.putExtra(
						"com.alnolor.demoplayer"
							+ ".PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				// Returning here skips the error path below.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call elsewhere sees the new value as soon as
	 * this returns. Callers set the status before broadcasting, since the broadcasts read it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
			PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra takes the current status field, so each caller calls setStatus first.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
			"com.alnolor.demoplayer.PlaylistManager."
				+ "extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra(
				"com.alnolor.demoplayer.PlaylistManager"
					+ ".extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			broadcast
				.putExtra(
					"com.alnolor.demoplayer.PlaylistManager"
						+ ".extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * This helper and the two below read the stored status, so they reflect the last state any
	 * instance reached.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status.equals(PlaylistStatus.LOADING)
			|| status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status.equals(PlaylistStatus.SAVING)
			|| status.equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * A constructor is required, and must call the super
	 * <code>IntentService(String)</code> constructor with a name for the
	 * worker thread.
	 */
	public Audio94232_PlaylistManager() {
		super("Audio94232_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Cancels an unfinished load but leaves a save running so its write is not cut short, and
	 * cancels a pending or running expansion.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && fileTask != null
			&& (fileTask.isReading() || fileTask.isParsing())) {
			fileTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (expandTask != null
			&& (expandTask.isPending() || expandTask.isExpanding())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE requests on the worker thread. CANCEL
	 * requests are handled in {@link #onStartCommand(Intent, int, int)}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            <code>Context.startService(Intent)</code>.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ((PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD").equals(action)) {
				// LOADING is stored before the read, so isLoadingOrExpanding is true while it
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
					.getStringExtra("com.alnolor.demoplayer"
						+ ".PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
					"com.alnolor.demoplayer"
						+ ".PlaylistManager.extra.MAX_AGE_MILLISECS",
					AlarmManager.INTERVAL_DAY);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the read, so a CANCEL that arrives meanwhile
					// ends as CANCELLED_LOADING with an ERROR broadcast instead of
					// PLAYLIST_NOT_LOADED.
					if (!cancelled && (fileTask == null || !fileTask.isCancelled())
						&& (expandTask == null || !expandTask.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast
									.setAction(PLAYLIST_MANAGER_BROADCAST_PREFIX
										+ "PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getLoadedPlaylist get the new playlist.
								loadedPlaylist = playlist;
								broadcast
									.putExtra(
										"com.alnolor.demoplayer"
											+ ".PlaylistManager.extra.FILENAME",
										fileName);
								sendBroadcast(broadcast);
							}
						}
						else {
							// STATUS tells the receiver why no playlist came back, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast
								.setAction(PLAYLIST_MANAGER_BROADCAST_PREFIX
									+ "PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast
								.putExtra(
									"com.alnolor.demoplayer"
										+ ".PlaylistManager.extra.STATUS",
									status.name());
							broadcast
								.putExtra(
									"com.alnolor.demoplayer"
										+ ".PlaylistManager.extra.FILENAME",
									fileName);
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					// Missing file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND")
				.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so the whole expansion works on one
				// playlist.
				final Playlist playlist = loadedPlaylist; 
				Playlist newPlaylist = null;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// Callers must pass all four array ids, because an absent extra reads as 0.
					final int filename_res = intent.getIntExtra("com.alnolor"
						+ ".demoplayer.PlaylistManager.extra."
						+ "FILES_RES_ID", 0);
					final int trackNames_res = intent.getIntExtra("com.newan"
						+ "ony.demoplayer.PlaylistManager.extra."
						+ "TITLES_RES_ID", 0);
					final int trackDescs_res = intent.getIntExtra("com.newan"
						+ "ony.demoplayer.PlaylistManager.extra."
						+ "DESCRIPTIONS_RES_ID", 0);
					final int trackTypes_res = intent.getIntExtra("com.newan"
						+ "ony.demoplayer.PlaylistManager.extra."
						+ "TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.alnolor."
						+ "demoplayer.PlaylistManager.extra"
						+ ".FILENAME");
					boolean saveAfterExpanding = false;
					// An empty FILENAME turns saving off even when SAVE_AFTER_EXPANDING is true.
					if (!"".equals(fileName)	&& intent.getBooleanExtra(
						"com.alnolor.demoplayer.PlaylistManager"
						+ ".extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is given the old id and name so the expanded
								// playlist keeps them.
								expandTask = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
								if (expandTask != null) {
									final String[] filenames = resources
										.getStringArray(filename_res);
									final String[] trackNames = resources
										.getStringArray(trackNames_res);
									final String[] trackDescs = resources
										.getStringArray(trackDescs_res);
									final String[] trackTypes = resources
										.getStringArray(trackTypes_res);
									// Copies the description, author, language and image URL so
									// the expanded playlist keeps them.
									expandTask.description = playlist.description;
									expandTask.author = playlist.author;
									expandTask.language = playlist.language;
									expandTask.imageUrl = playlist.imageUrl;
									newPlaylist = expandTask.expand(
										filenames, trackNames,
										trackDescs, trackTypes)
										.build();
								}
							}
						}
					}
					// Cancellation is tested before success, so a cancelled expansion is reported
					// as cancelled even if it built a playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast
								.setAction(PLAYLIST_MANAGER_BROADCAST_PREFIX
									+ "PLAYLIST_EXPANDED");
							broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist before the broadcast so receivers read
							// the expanded one.
							loadedPlaylist = newPlaylist;
							broadcast
								.putExtra(
									"com.alnolor.demoplayer"
										+ ".PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast and sends its own SAVED or
						// ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// Reached when no playlist is loaded, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE")
				.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(
					"com.alnolor.demoplayer.PlaylistManager"
						+ ".extra.FILENAME");
				// Saves whatever loadedPlaylist holds now, and a null value ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}
			else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL")
				.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// rather than waiting behind the request that is running.
		if (intent != null) {
			if ((PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL")
				.equals(intent.getAction())) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is also passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
