/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action.
 * loadPlaylist, savePlaylist and the expand branch store their Playlist.PlaylistLoader or
 * PlaylistExpander in volatile fields, so onStartCommand and onDestroy, which run on the main
 * thread, can cancel work mid-run. The current playlist is kept in a static field: load and expand
 * replace it, and save reads it. Every status change goes through setStatus, which also writes it
 * to shared preferences so that the static readStatus helpers can query it without a service
 * instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * @see IntentService
 */
public class Audio565711_PlaylistManager extends IntentService {
	/* Key elements of intents that this service can handle */

	private static final String	ACTION_PREFIX	= "com.soltevo.moha_lasquale.Audio565711.PlaylistManager.";

	private static final String	EXTRA_PREFIX	= "com.soltevo.moha_lasquale.PlaylistManager.extra.";

	private static final String	BROADCAST_PREFIX	= "com.soltevo.moha_lasquale.Audio565711.PlaylistManager.broadcast.";

	// FILENAME, and MAX_AGE_MILLISECS are Extras
	private static final String	ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";

	// [ SAVE_AFTER_EXPANDING, FILENAME ] are Extras
	private static final String	ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";

	// FILENAME is an Extra
	private static final String	ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancel requests are acted on in onStartCommand, before queueing, so they can stop an intent
	 * that is already being handled.
	 */
	private static final String	ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * filename is the only required extra for an Intent whose action is {@code ACTION_SAVE}
	 */
	private static final String	EXTRA_FILENAME		= EXTRA_PREFIX + "FILENAME";
	
	/**
	 * default = one day in milliseconds
	 */
	private static final String	EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX	+ "MAX_AGE_MILLISECS";
	
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX	+ "SAVE_AFTER_EXPANDING";

	/*
	 * Resource ids of the string arrays whose entries are added to the playlist when expanding it.
	 */

	private static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/* Key elements of intents that this service broadcasts in response to requests. */

	private static final String	BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String	BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String	BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Holds a PlaylistStatus constant name on NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS	= EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + "PLAYLIST_ID";


	static public String actionPrefix() {
		return "com.soltevo.moha_lasquale.Audio565711.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. An intent built
	 * without this extra gets the one-day default, 86400000 ms, in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio565711_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives each service instance. It is written on the worker thread by load and
	 * expand, and read by save, by expand and by callers of getCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The preferences name is ACTION_PREFIX without its trailing dot, the same name setStatus
	 * writes to. Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper application) {
		final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length() - 1);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = application.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * True only for LOADING or EXPANDING. ERROR_LOADING, for example, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
		
	static boolean isExpanding(ContextWrapper application) {
		return (readStatus(application) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so it exists before any onHandleIntent call that broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field is reused for saving, so a loader is not marked cancelled while the
		// status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	public Audio565711_PlaylistManager() {
		// Names the worker thread.
		super("Audio565711_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds when the extra is absent.
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) { // success!
						if (playlist != null) {
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set before the broadcast goes out, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(result);
						}
					}
					else {
						// A null result without cancellation means loadPlaylist has already set a
						// status that says why.
						final Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
						// was cancelled without an exception.
						result.putExtra(EXTRA_STATUS, getStatus().name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(result);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) { // need to broadcast result
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sends its own SAVED or ERROR broadcast.
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) { // need to broadcast result
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist origPlaylist = getCurrentPlaylist();
				// Expansion needs a playlist that was loaded or expanded earlier.
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String origPlaylistId = ((origPlaylist != null) ? origPlaylist.id : null);
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With filename "" this is false even if the extra is true. With a null
					// filename the extra is kept, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (origPlaylist != null ? origPlaylist.id : null));
						return;
					}
					else if (origPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before addTracks runs, so a cancel arriving
							// during the build can reach it.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								final String[] extraFiles = resources.getStringArray(filesId);
								final String[] extraTitles = resources.getStringArray(titlesId);
								final String[] extraDescriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								// The expanded playlist keeps the original's artwork, description,
								// author and category.
								expander.artwork = origPlaylist.artwork;
								expander.description = origPlaylist.description;
								expander.author = origPlaylist.author;
								expander.category = origPlaylist.category;
								playlist = expander.addTracks(extraFiles, extraTitles, extraDescriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, because a cancel may land while tracks are being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist, before the current
						// playlist is replaced below.
						AudioService.onPlaylistExpanded(origPlaylist);
						if (playlist != null) {
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(result);
						}
						// The save follows the EXPANDED broadcast, so receivers get EXPANDED first
						// and then SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may still be busy, so it flags and cancels
		// the loader and expander directly. The intent is still passed to super, which queues it
		// to the empty CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * In-memory copy of the persisted status. It is volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Make sure the status is saved even if this service dies and
		// is restarted.
		final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length() - 1);
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the stored status is in place before the next
				// step of the handler.
				editor.commit();
			}
		}
	}

	private PlaylistStatus getStatus() {
		return status;
	}
	
	/**
	 * Set only by a cancel intent and never cleared on this instance.
	 */
	volatile private boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Used both for loading and for saving. savePlaylist replaces it with a loader wrapping the
	 * playlist to write.
	 */
	volatile private Playlist.PlaylistLoader loader;
	
	volatile private Playlist.PlaylistExpander expander;
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
		Playlist playlist = null;
		// Assigned before load starts, so a cancel can mark this loader while it is reading.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status as LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Worked example with maxAge 86400000: a file stamped 3 hours before start has
					// age 10800000 and counts as FRESH. One stamped 2 days before counts as STALE.
					// A timestamp later than start gives a negative age, which is STALE unless
					// maxAge is 0 or less.
					final long age = start - loader.timestamp;
					if (maxAgeMilliSeconds <= 0 || (age >= 0 && age <= maxAgeMilliSeconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) { // ok, leave playlist = null
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) { // ok, leave playlist = null
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reports every outcome itself: an ERROR broadcast for a null playlist or a null or empty
	 * filename, otherwise SAVED or ERROR after writing.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Set again here because the expand branch also calls this method while its status is
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(result);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The ERROR broadcast carries the current status field, so callers set the failure status
	 * first. A null filename or playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			result.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(result);
	}

}
