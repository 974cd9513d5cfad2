/*
 * Background service that loads, expands and saves one playlist, handling one request at a time on
 * the IntentService worker thread and reporting each outcome as a local broadcast. The playlist in
 * use lives in the static currentPlaylist, so a LOAD or a setCurrentPlaylist call must come before
 * EXPAND or SAVE; without it they end with ERROR_EXPANDING or ERROR_SAVING. Every status change is
 * stored in private shared preferences as well as in a field, so the static helpers can answer
 * from any component. CANCEL is acted on in onStartCommand, on the main thread, so it can reach a
 * request that is already running.
 */
package com.soltevo.moha_lasquale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565692_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while
	 * onHandleIntent uses it on the worker thread; it holds the loader made by the latest load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; broadcasts read this field, while the static
	 * helpers read the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here; LOAD and EXPAND both check
	 * it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio565692_PlaylistManager() {
		super("Audio565692_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no limit, so a saved
	 * playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadPlaylistIntent = new Intent(Audio565692_PlaylistManager.ACTION_LOAD, null, context, Audio565692_PlaylistManager.class);
		loadPlaylistIntent.putExtra(Audio565692_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		loadPlaylistIntent.putExtra(Audio565692_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}	

	/**
	 * Returns the playlist only when the loader succeeds and the file is fresh enough; otherwise
	 * it returns null and, unless the loader was only cancelled, records the reason in the status.
	 * A maxAge of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist loadedPlaylist = null;
		fileHandler = new Playlist.PlaylistLoader();
		
		if (fileHandler == null) {
			return loadedPlaylist;
		}
		
		try {
			// Taken before loading, so the time spent reading the file does not add to the age.
			final long now = System.currentTimeMillis();
			fileHandler.load(this, fileName);

			if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
				if (fileHandler.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return loadedPlaylist;
			} else {
				// With maxAge 86400000, a playlist saved 90000000 ms ago is stale. A timestamp
				// later than now gives a negative diff and is stale too.
				final long diff = now - fileHandler.timestamp; 
				if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
					loadedPlaylist = fileHandler.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent sends
					// ACTION_LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				Audio565692_PlaylistManager.PLAYLIST_MANAGER_UTIL_NAME, 
				Context.MODE_PRIVATE);
		return (prefs != null && prefs.contains(Audio565692_PlaylistManager.STATUS_KEY))
				? PlaylistStatus.valueOf(prefs.getString(Audio565692_PlaylistManager.STATUS_KEY, defaultStatus.name())) 
						: defaultStatus;
	}

	public static String getActionPrefix() {
		return Audio565692_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Lets a caller supply the playlist for a later EXPAND or SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio565692_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the status moves through SAVING to SAVED with ACTION_SAVED, or to
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistLoader(playlist);
		
		if (fileHandler == null) {
			return;
		}
		
		try {
			fileHandler.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			final Intent saveSuccessfulIntent = new Intent();
			saveSuccessfulIntent.setAction(Audio565692_PlaylistManager.ACTION_SAVED);
			saveSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveSuccessfulIntent.putExtra(Audio565692_PlaylistManager.EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(saveSuccessfulIntent);
		} catch (IOException ex) { 
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}

	/**
	 * Updates the field and commits the same name synchronously, so a static helper called right
	 * afterwards sees the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio565692_PlaylistManager.PLAYLIST_MANAGER_UTIL_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio565692_PlaylistManager.STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status name; the file name and playlist id extras are
	 * added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent expandFailedIntent = new Intent();
		expandFailedIntent.setAction(Audio565692_PlaylistManager.ACTION_ERROR);
		expandFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		expandFailedIntent.putExtra(Audio565692_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			expandFailedIntent.putExtra(Audio565692_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			expandFailedIntent.putExtra(Audio565692_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(expandFailedIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio565692_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read shared preferences, not the field, so they work without a running
	 * instance and report whatever status was last written, which stays stored after the service
	 * stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio565692_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio565692_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio565692_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file can finish writing; a loader that is
		// still loading is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 86400000 ms (24 hours); createLoadIntent always sends
			// 0 instead.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist loadedPlaylist = null;

			// A null or empty name never reaches loadPlaylist, and the status goes straight from
			// LOADING to ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				loadedPlaylist = loadPlaylist(filename, maxAge);
			}

			// A cancel from onStartCommand may arrive while loadPlaylist runs; any one of the
			// three flags turns the outcome into CANCELLED_LOADING, even when a playlist was read.
			if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent loadedPlaylistIntent = new Intent();
						loadedPlaylistIntent.setAction(Audio565692_PlaylistManager.ACTION_LOADED);
						loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only after a successful load that was not
						// cancelled, so a failed load leaves the earlier playlist in place for
						// EXPAND and SAVE.
						currentPlaylist = loadedPlaylist;
						loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
						loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedPlaylistIntent);
					}
				} else {
					final Intent loadFailedIntent = new Intent();
					loadFailedIntent.setAction(Audio565692_PlaylistManager.ACTION_NOT_LOADED);
					loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					loadFailedIntent.putExtra(Audio565692_PlaylistManager.EXTRA_STATUS, status.name());
					loadFailedIntent.putExtra(Audio565692_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadFailedIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Each id names a string array resource; addTracks gets the four arrays in the order
			// files, titles, descriptions, types.
			final int filesResId = intent.getIntExtra(Audio565692_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Audio565692_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Audio565692_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(Audio565692_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String mainPlaylist = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename extra is null, which passes the empty-string test; if saving is
			// also requested, savePlaylist then ends with ERROR_SAVING.
			final boolean saveAfterExpand = !"".equals(mainPlaylist) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;
			Playlist expandedPlaylist = null;

			// A cancel that came in earlier stops the expansion before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] types = resources.getStringArray(typesResId);
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			// The main thread can cancel the expander while build runs, so its flag is checked
			// before the result is used.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					final Intent expandedPlaylistIntent = new Intent();
					expandedPlaylistIntent.setAction(Audio565692_PlaylistManager.ACTION_EXPANDED);
					expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces currentPlaylist before the broadcast, so a
					// receiver that calls getCurrentPlaylist sees it.
					currentPlaylist = expandedPlaylist;
					expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedPlaylistIntent);
				}
				// Saving runs on the same worker thread after ACTION_EXPANDED is sent, so the
				// status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, mainPlaylist);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; savePlaylist turns a null
			// playlist into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio565692_PlaylistManager.currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio565692_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy repeats the cancellation for any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String EXTRA_STATUS = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file, and the key in it that holds the stored status name.
	 */
	private static final String PLAYLIST_MANAGER_UTIL_NAME = 
			"com.soltevo.moha_lasquale.Audio565692.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = 
			"com.soltevo.moha_lasquale.Audio565692.PlaylistManager.";
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	/**
	 * The result broadcasts are public so receivers can register for them; the request actions
	 * above are private, and getActionPrefix gives their shared prefix.
	 */
	public static final String ACTION_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";

}
