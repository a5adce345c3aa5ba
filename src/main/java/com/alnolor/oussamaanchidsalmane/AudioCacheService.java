/*
 * Keeps an in-memory audio cache keyed by URL, forwards every CacheStore call to it, and drives
 * separate saver, loader and downloader services through intents. Work is started with
 * startService, and the results come back as broadcasts to three inner receivers. Those receivers
 * update the shared saving, loading and pending state and re-broadcast the results as AudioCache
 * events. To switch cache files, requestCache first saves the current one and records the new name
 * as pending, and the saver's result then starts the load. onCreate must register the receivers
 * before any result can be handled, and after onDestroy the delegate is null and the getters
 * return empty defaults.
 */
package com.alnolor.oussamaanchidsalmane;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Name of the cache file whose map is in use; it stays empty until a LOADED broadcast is
	 * accepted, and requestCache uses that emptiness to load directly instead of saving first.
	 */
	private String cacheFileName = "";
	/**
	 * Name of the load in flight; loader broadcasts for any other name are ignored, and a second
	 * loadCache for the same name is skipped.
	 */
	private String loadingFileName;
	private boolean loading;
	/**
	 * File asked for through requestCache that must wait until the current cache has been saved;
	 * it is cleared once its load starts.
	 */
	private String pendingFileName = "";
	/**
	 * Delegate for all CacheStore calls; it is replaced wholesale when a loaded map arrives and
	 * set to null in onDestroy, which is why most methods check it for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	private String savingFileName;
	private boolean saving;
	/**
	 * External listener, called after the STATUS_CHANGE broadcast for each status change of the
	 * delegate.
	 */
	private CacheStore.StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	
	/**
	 * RECEIVER_NOT_EXPORTED exists from API 33, so the flagged overload is used there to keep the
	 * receivers unreachable from other apps; older versions use the two-argument form.
	 */
	private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Skips an empty name, a null delegate, or a name already being saved, so saving "a.dat" twice
	 * before its result arrives starts only one saver. The delegate is cast to AudioCacheMap to go
	 * into the intent as a parcelable, so any other CacheStore here would throw. The saving state
	 * is set before the service starts so the saver receiver can match the result by name.
	 */
	private void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFileName)) {
        	final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saverIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(saverIntent);
        }
	}
	
	// CacheStore implementation
	
	@Override
	public final CacheItem getItem(final String url) {
		// After onDestroy, when the delegate is null, lookups return CacheItem.empty() instead of
		// failing.
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(final StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Like the other setters, this does nothing while the delegate is null.
	 */
	@Override
	public final void setProgress(final String url, final int progress) {
		if (cache != null) {
			cache.setProgress(url, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(final String url, final int progress, final CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressAndStatus(url, progress, status);
		}
	}

	@Override
	public final void setStatus(final String url, final CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(url, status);
		}
	}
	
	@Override
	public final void setFilePath(final String url, final String filePath) {
		if (cache != null) {
			cache.setFilePath(url, filePath);
		}
	}
	
	@Override
	public final void setFinished(final String url, final boolean finished) {
		if (cache != null) {
			cache.setFinished(url, finished);
		}
	}

	@Override
	public final boolean containsItem(final String url) {
		return cache != null ? cache.containsItem(url) : false;
	}

	@Override
	public final boolean isCached(final String url) {
		return cache != null ? cache.isCached(url) : false;
	}

	@Override
	public final CacheItem.Status getStatus(final String url) {
		return cache != null ? cache.getStatus(url) : CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(final String url) {
		return cache != null ? cache.getFilePath(url) : "";
	}
	
	@Override
	public final String getFileName(final String url) {
		return cache != null ? cache.getFileName(url) : "";
	}

	@Override
	public final String createFilePath(final String url) {
		return cache != null ? cache.createFilePath(url) : "";
	}
	
	/**
	 * Uses the same guards as saveCache, keyed on loadingFileName. If this load is the one
	 * requestCache queued, the pending name is cleared so the saver receiver does not start it a
	 * second time. The new map arrives later through AudioCacheLoaderReceiver.
	 */
	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.loadingFileName)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
			loading = true;
            loadingFileName = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Generic error with an empty FILE extra, used when no specific message or file is known.
	 */
	final void broadcastError() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.audioplayer.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	
	/**
	 * The status travels as its enum name string, so receivers must convert it back with valueOf.
	 */
	final void broadcastStatus(final String url, final CacheItem.Status status) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
		statusIntent.putExtra("com.example.audioplayer.extra.FILE", url);
		sendBroadcast(statusIntent);
	}
	
	final void broadcastCancelled(final String filename) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		sendBroadcast(cancelledIntent);
	}
	
    /**
     * Turns FileDownloader broadcasts into cache status updates and AudioCache broadcasts; only
     * URLs that already have a cache entry are handled, and all others are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	final String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            	// The DOWNLOADING status is stored and re-broadcast with the source URL and target
            	// path unchanged.
            	if (url != null && url.length() > 0 && cache.containsItem(url)) {
            		final String absoluteFileName = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
            		cache.setStatus(url, CacheItem.Status.DOWNLOADING);
            		final Intent downloadingIntent = new Intent();
        			downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
        			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
        			downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", absoluteFileName);
        			sendBroadcast(downloadingIntent);
            	}
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	final String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            	if (url != null && url.length() > 0 && cache.containsItem(url)) {
            		final String absoluteFileName = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
            		// The finished flag is set before the status, so the item is already marked
            		// finished when the DOWNLOADED status change is reported.
            		cache.setFinished(url, true);
            		cache.setStatus(url, CacheItem.Status.DOWNLOADED);
            		// AUTOPLAY is passed through from the downloader, so the receiver of
            		// DOWNLOADED can start playback if it was asked for.
            		final boolean autoPlay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            		final Intent downloadedIntent = new Intent();
        			downloadedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			downloadedIntent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
        			downloadedIntent.putExtra("com.example.audioplayer.extra.TO_PATH", absoluteFileName);
        			downloadedIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoPlay);
        			sendBroadcast(downloadedIntent);
            	}
            } else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	final String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            	if (url != null && url.length() > 0 && cache.containsItem(url)) {
            		// A cancelled download only changes the stored status; no AudioCache broadcast
            		// is sent from here.
            		cache.setStatus(url, CacheItem.Status.CANCELLED);
            	}
            } else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
            	final String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            	if (url != null && url.length() > 0 && cache.containsItem(url)) {
            		cache.setStatus(url, CacheItem.Status.ERROR);
            		// A non-empty downloader message is forwarded in the FILE extra of the error
            		// broadcast; a missing or empty one falls back to broadcastError with an empty
            		// FILE.
            		final String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
            		if (message != null && message.length() > 0) {
            			final Intent errorIntent = new Intent();
            			errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
            			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			errorIntent.putExtra("com.example.audioplayer.extra.FILE", message);
            			sendBroadcast(errorIntent);
            		} else {
            			broadcastError();
            		}
            	}
            }
        }
    }
	
	/**
	 * Each of SAVED, CANCELLED and ERROR ends the save and then starts any pending load, so a file
	 * switch asked for by requestCache goes ahead even when the save fails. Broadcasts for any
	 * name other than savingFileName are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            	if (filename != null && filename.equals(savingFileName)) {
            		final Intent savedIntent = new Intent();
        			savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
        			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        			sendBroadcast(savedIntent);
        			saving = false;
                	savingFileName = "";
                	// Example: while "a.dat" is in use, requestCache("b.dat") saves "a.dat"; when
                	// its SAVED arrives, this starts loading "b.dat".
                	if (pendingFileName != null && pendingFileName.length() > 0) {
                		loadCache(pendingFileName);
                		pendingFileName = "";
                	}
            	}
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            	if (filename != null && filename.equals(savingFileName)) {
            		broadcastCancelled(filename);
            		saving = false;
                	savingFileName = "";
                	if (pendingFileName != null && pendingFileName.length() > 0) {
                		loadCache(pendingFileName);
                		pendingFileName = "";
                	}
            	}
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            	if (filename != null && filename.equals(savingFileName)) {
            		broadcastError();
            		saving = false;
                	savingFileName = "";
                	if (pendingFileName != null && pendingFileName.length() > 0) {
                		loadCache(pendingFileName);
                		pendingFileName = "";
                	}
            	}
            }
        }
    }
	
	/**
	 * On LOADED, the received map replaces the delegate and its name becomes cacheFileName. On
	 * CANCELLED or ERROR, the previous map and cacheFileName stay in place and only the loading
	 * state is reset.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            	if (filename != null && filename.equals(loadingFileName)) {
                	cacheFileName = filename;
                	// The delegate is now a different map object from the one onCreate set up, so
                	// the status listener is attached to it again below.
                	cache = intent.<AudioCacheMap>getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");
                	if (filename.equals(pendingFileName)) {
                		pendingFileName = "";
                	}
                	// Uses the same relay as onCreate: a STATUS_CHANGE broadcast first, then the
                	// external listener if one is set.
                	cache.setListener(new CacheStore.StatusListener() {
    					@Override
    					public void onStatusChanged(String url, CacheItem.Status status) {
    						broadcastStatus(url, status);
    						if (listener != null) {
    							listener.onStatusChanged(url, status);
    						}
    					}
    				});
                	final Intent loadedIntent = new Intent();
                	loadedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			loadedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        			sendBroadcast(loadedIntent);
        			// The loading state is cleared only after LOADED has been sent, which lets a
        			// later request for the same name start a fresh load.
        			loading = false;
                	loadingFileName = "";
            	}
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            	if (filename != null && filename.equals(loadingFileName)) {
            		broadcastCancelled(filename);
            		loading = false;
                	loadingFileName = "";
            	}
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            	if (filename != null && filename.equals(loadingFileName)) {
            		broadcastError();
            		loading = false;
                	loadingFileName = "";
            	}
            }
        }
    }
	
	/**
	 * The filename must be non-null, and an empty one is ignored. If no cache is loaded yet, the
	 * file is loaded at once. If the same file is already loaded, nothing happens beyond clearing
	 * any pending switch. Otherwise the current file is saved first and the new name waits in
	 * pendingFileName.
	 */
	final public void requestCache(final String filename) {
		if (filename.length() > 0) {
			if (cacheFileName != null && cacheFileName.length() != 0) {
            	if (!filename.equals(cacheFileName)) {
            		pendingFileName = filename;
            		saveCache(cacheFileName);
            	} else {
            		pendingFileName = "";
            	}
			} else loadCache(filename);
        }
	}

	/**
	 * Returns true when the file is already on disk, reported by an ALREADY_IN_CACHE broadcast, or
	 * when a download was started. It returns false for a null delegate, an empty URL, or no
	 * network.
	 */
	final public boolean downloadFile(final String fromURL, final boolean forceReload, final boolean autoplay) {
        boolean canDownload = false;
        if (cache != null && fromURL != null && fromURL.length() > 0) {
        	boolean needsReload = true;
        	// forceReload skips the cache check. A cached entry whose file is gone from disk also
        	// falls through to a new download.
        	if (!forceReload && cache.isCached(fromURL)) {
				String filePath = cache.getFilePath(fromURL);
				if (new File(filePath).exists()) {
					needsReload = false;
					cache.setStatus(fromURL, CacheItem.Status.READY);
					final Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyInCacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromURL);
					alreadyInCacheIntent.putExtra("com.example.audioplayer.extra.TO_PATH", filePath);
					alreadyInCacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
					sendBroadcast(alreadyInCacheIntent);
					canDownload = true;
				}
			}
			if (needsReload) {
	            if(NetworkChecker.isAvailable()) { // Test if the network is available before any action.
	            	// QUEUED is set before anything else, so listeners see the item as waiting
	            	// before FileDownloader reports DOWNLOADING.
	            	cache.setStatus(fromURL, CacheItem.Status.QUEUED);
	                // Create the media directory and sub-directories if they do not exist
					File downloadDirectory = new File(cache.getCacheDirPath());
					// The result is ignored; mkdirs also returns false when the directory already
					// exists.
					downloadDirectory.mkdirs();
					// download the file
					final String filePath = cache.createFilePath(fromURL);
					// The new path is stored before the download starts, so getFilePath returns it
					// while the download runs and after it finishes.
					cache.setFilePath(fromURL, filePath);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromURL);
					downloadIntent.putExtra("com.example.audioplayer.extra.TO_PATH", filePath);
					downloadIntent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
					downloadIntent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
					// text/html is the only entry in the list of MIME types the downloader is told
					// not to accept.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		            unacceptableMimeTypes.add("text/html");
		            downloadIntent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		            startService(downloadIntent);
					canDownload = true;
	            }
			}
        }
        return canDownload;
    }
	
	/**
	 * A cancel request goes to FileDownloader only while the status is DOWNLOADING; queued items
	 * and items in any other state are left alone.
	 */
	final public void cancelDownload(final String fromURL) {
        if (cache != null && fromURL != null && fromURL.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromURL);
        	if (status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromURL);
                startService(intent);
        	}
        }
	}
	
	/**
	 * Returns false if the delegate is null, the URL is empty, the network is unavailable, or the
	 * URL is not cached. Otherwise it returns true at once, before the deletion finishes, and the
	 * outcome arrives later as a DELETED or ERROR broadcast. An empty stored path also returns
	 * true without changing anything.
	 */
	final public boolean deleteCachedFile(final String fromURL) {
		boolean canDelete = false;
		if (cache != null && fromURL != null && fromURL.length() > 0 && NetworkChecker.isAvailable() && cache.isCached(fromURL)) {
			final String filePath = cache.getFilePath(fromURL);
			if (filePath != null && filePath.length() > 0) {
				final File file = new File(filePath);
				if (file.exists()) {
					new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							// After a successful deletion the entry is kept but marked unfinished
							// and READY, so a later downloadFile fetches the file again.
							if (result) {
								cache.setFinished(fromURL, false);
								cache.setStatus(fromURL, CacheItem.Status.READY);
								final Intent deletedIntent = new Intent();
	    						deletedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
	    						deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						deletedIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromURL);
	    						deletedIntent.putExtra("com.example.audioplayer.extra.TO_PATH", filePath);
	    						sendBroadcast(deletedIntent);
							} else {
	                        	// This error carries both a formatted ERROR_MESSAGE and the URL in
	                        	// FILE, unlike the downloader errors, which put the message in
	                        	// FILE.
	                        	final String deleteErrorMessage = getString(R.string.unable_to_delete_file, filePath);
	                        	final Intent errorIntent = new Intent();
		        				errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		        				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", deleteErrorMessage);
		        				errorIntent.putExtra("com.example.audioplayer.extra.FILE", fromURL);
		        				sendBroadcast(errorIntent);
	                        }
						}
					}).execute(filePath);
				} else { // the file is already gone, so only the cache item is reset
					cache.setFinished(fromURL, false);
					cache.setStatus(fromURL, CacheItem.Status.READY);
				}
			}
		} else return false;
		return true;
	}
	
	@Override
	public void onCreate() {
		// EMPTY is checked by identity, so the shared empty map is never used as a live cache.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change of the delegate becomes a STATUS_CHANGE broadcast and is then passed
		// to the external listener.
		cache.setListener(new CacheStore.StatusListener() {
			@Override
			public void onStatusChanged(String url, CacheItem.Status status) {
				broadcastStatus(url, status);
				if (listener != null) {
					listener.onStatusChanged(url, status);
				}
			}
		});
		// Each receiver is created and registered only if its field is null, so it is registered
		// once per service instance and can be matched with unregisterReceiver in onDestroy.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
	        downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
	        downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
	        downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
	        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	registerLocalReceiver(downloaderReceiver, downloaderFilter);
	        }
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, saverFilter);
				// The save state starts cleared, so the first saveCache is not skipped by the
				// same-name guard.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, loaderFilter);
				// loadingFileName is null until here; resetting it to empty makes it ready for the
				// name comparisons in loadCache and the loader receiver.
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so results arriving after this point are not handled.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// savingFileName is cleared before the final saveCache below, so a save still in
			// flight under the same name does not block this last save.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The current map is sent to the saver before the delegate is dropped; with the saver
		// receiver gone, its SAVED broadcast is not handled here.
		saveCache(cacheFileName);
		if (cache != null) {
			// The listener is detached before the delegate is set to null, so status changes on
			// that map no longer reach this service.
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder that holds this service instance.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true tells the system to call onRebind, not onBind, when clients bind again
		// after all of them have unbound.
		return true;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Only the action selects the work. START and SET_ITEM do nothing beyond starting the
    	// service, and unknown actions are ignored.
    	final String action = intent.getAction();
    	if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
    		// nothing to do
    	} else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
    		final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
	    	// A missing or empty FILENAME falls back to the default cache file name.
	    	saveCache(filename != null && filename.length() > 0 ? filename : "com.example.audioplayer_cache.dat");
    	} else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
    		final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
	    	loadCache(filename != null && filename.length() > 0 ? filename : "com.example.audioplayer_cache.dat");
    	} else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
    		// nothing to do
    	} else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
    		// The OVERWRITE extra is used as forceReload, so true skips the on-disk cache check.
    		downloadFile(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"), 
    				intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false), 
    				intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
    	} else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
    		deleteCachedFile(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
    	}
    	// START_NOT_STICKY means the system does not recreate the service after killing it unless
    	// start intents are still waiting.
    	return START_NOT_STICKY;
    }
}
