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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, because a queued CANCEL would only reach onHandleIntent after the work it is
 * meant to stop.
 */
public class Audio565710_PlaylistManager extends IntentService {

	// static fields
	private static final String ACTION_PREFIX = "com.soltevo.moha_lasquale.Audio565710.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_PREFIX = "com.soltevo.moha_lasquale.PlaylistManager.extra.";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * The action prefix without its trailing dot names the SharedPreferences file that holds the
	 * persisted status.
	 */
	private static final String STATUS_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Provides a base Intent for action = ACTION_LOAD.
	 * @param packageContext Package context
	 * @param filename Name of file to be loaded (saved playlist)
	 * @return A new Intent for action = ACTION_LOAD
	 */
	static Intent buildLoadIntent(final Context packageContext, final String filename) {
		// This literal has to equal ACTION_LOAD, or onHandleIntent matches no action and ignores
		// the intent.
		Intent intent = new Intent("com.soltevo.moha_lasquale.Audio565710.PlaylistManager.action.LOAD",
				null, packageContext, Audio565710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// instance fields
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService
	 */
	public Audio565710_PlaylistManager() {
		super("Audio565710_PlaylistManager");
	}

	/**
	 * @param filename Name of file to load (reads in a saved playlist)
	 * @param expiryMilliSecs    Playlist is considered stale if age > expiryMilliSecs
	 * @return Loaded playlist
	 */
	private Playlist loadPlaylist(final String filename, final long expiryMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long lastModifiedTime = this.loader.timestamp;
					long age = now - lastModifiedTime;

					// Too old to be used
					if (expiryMilliSecs > 0L  && (age < 0L || age > expiryMilliSecs) ) {
						// A negative age (timestamp in the future) is also stale. With a 24 h
						// limit (86400000 ms), a 25 h old file (age 90000000) is rejected.
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}

					// Loaded successfully
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);

					// Hand it to the audio service
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					// Failed without throwing
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// No saved playlist
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Unable to load
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the playlist is stale, missing, unreadable, cancelled or failed.
		return playlist;
	}

	/**
	 * Gets previous status from preferences
	 * @param packageContext Current package context
	 * @return status
	 */
	static PlaylistStatus readStatus(ContextWrapper packageContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = packageContext.getSharedPreferences(
                STATUS_FILE_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			String value = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	    	// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	    	// constant.
	    	status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	/**
	 * @param playlist Playlist to make current
	 */
	static void setCurrentPlaylist(Playlist playlist)  {
		currentPlaylist = playlist;
	}

	/**
	 * @param playlist Playlist to save
	 * @param filename Filename to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Without a filename, the playlist is not saved
		if (playlist != null && filename != null && ! "".equals(filename)) {
			// Mark as saving
			this.setStatus(PlaylistStatus.SAVING);

			// Also stored in the field, so onDestroy can see it. onDestroy leaves it running while
			// status is SAVING.
			Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				// Mark as saved
				this.setStatus(PlaylistStatus.SAVED);

				// Broadcast PLAYLIST_SAVED
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Fall through
			}
		}

		// To get here, an error occurred saving file
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Sets current status and persists it
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist status
		SharedPreferences sp = getSharedPreferences(
                STATUS_FILE_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
    	    	spe.putString(STATUS_KEY, status.name() );
    	    	// commit() writes synchronously, so readStatus from other components sees the new
    	    	// status at once. Every caller runs on the worker thread.
    	    	spe.commit();
			}
		}
	}

	/**
	 * @param filename Filename where error occurred (if applicable)
	 * @param playlistId Unique id for playlist (if applicable)
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so the extra carries the reason for the
		// error.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist()  {
		return currentPlaylist;
	}

	/**
	 * @param packageContext
	 * @return true if the persisted status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper packageContext) {
		return readStatus(packageContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param packageContext Current package context
	 * @return true if the persisted status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext);
		// EXPANDING counts as both loading and saving, because an expand may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param packageContext
	 * @return true if the persisted status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper packageContext) {
        PlaylistStatus status = readStatus(packageContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
    	super.onCreate();

    	// Broadcasts go only to receivers in this app's process.
    	this.broadcastManager = LocalBroadcastManager
    			.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only cancel the loader if we're not in the middle of saving
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Mark as loading
				this.setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than 24 h (86400000 ms) are treated as stale.
				final long maxAgeMilliSecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				if (fileName != null && ! "".equals(fileName)) {
					// Load playlist now
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);
					// Checked after the load returns, because a CANCEL can arrive while
					// loadPlaylist is blocked.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()) ) {
						// Mark as cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast error
						this.broadcastError(fileName, null);
					} else if (playlist != null) {
						// Generate BROADCAST_PLAYLIST_LOADED event
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(
									broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers whether the load ended as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,
								this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(
								broadcastIntent);
					}
				} else {
					// A null or empty filename cannot be loaded.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Mark as expanding
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					boolean save = false;
					String fileName = "";
					Playlist.PlaylistExpander expander = null;
					Resources resources = null;
					Playlist expandedPlaylist = null;

					// Extract extras
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					save = (!"".equals(fileName))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Checked before expanding, so a CANCEL received earlier skips the work
					// entirely.
					if (this.cancelled) {
						// Mark as cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error
						this.broadcastError(null, playlist.id);
						return;
					} else if ((resources = this.getResources()) != null
							&& (expander = (this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name))) != null) {


						String[] audioFileNames = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;

						expandedPlaylist = expander
								.addTracks(audioFileNames, titles, descriptions, trackTypes).build();

					}

					// Checked after expand() because cancellation can land while it runs.
					if (this.expander != null && this.expander.isCancelled()) {
						// Mark as cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Mark as expanded
						this.setStatus(PlaylistStatus.EXPANDED);

						// Hand the original playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);

						// Generate BROADCAST_EXPANDED event
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The audio service gets the original playlist. currentPlaylist
							// becomes the expanded one only after that call.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(
									broadcastIntent);
						}

						if (save) {
							// The save's own SAVED or ERROR_SAVING status and broadcast follow
							// EXPANDED.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						// Mark as ERROR_EXPANDING
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast error
						this.broadcastError(null, playlistId);
					}
				} else {
					// Nothing to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist, so neither a filename nor an id goes into the
					// error.
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Mark as saving
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current. If it is null, the result is ERROR_SAVING plus an
				// error broadcast.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
  	 	if (intent != null) {
  	 		final String action = intent.getAction();
  	 		if (ACTION_CANCEL.equals(action)) {
  	 			// This will kill any loading or expanding
  	 			this.cancelled = true;
		    	if (this.loader != null) {
		    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (this.expander != null) {
		    		this.expander.cancel();
		    	}
		    	// stopSelf() asks the service to stop without waiting for queued intents.
		    	// onDestroy then cancels anything still pending or running.
		    	this.stopSelf();
  	 		}
  	 	}

  	 	// Every intent, including CANCEL, is still queued. CANCEL then reaches onHandleIntent,
  	 	// where it does nothing.
  	 	return super.onStartCommand(intent, flags, startId);
  	}
}
