/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a named file through a
 * Playlist.PlaylistLoader, rejects it as stale when a positive max age is exceeded, and publishes
 * the result in the static sharedPlaylist. An expand later takes that shared playlist, builds a
 * new one with tracks from four string-array resources, replaces it, and can chain into a save.
 * Each phase change goes through setStatus, which keeps the volatile field and a private
 * SharedPreferences entry in step so the static helpers can query progress from a ContextWrapper
 * alone. A cancel intent is acted on in onStartCommand on the main thread, flagging the loader or
 * expander so the worker thread sees it after its current step.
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

public class Audio565695_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share the public getActionPrefix() value, so receivers can build
	 * matching filter strings from it without access to these private constants.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Written from the worker thread through setStatus and read in onDestroy on the main thread,
	 * hence volatile; the persisted copy in SharedPreferences is what the static helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand by a CANCEL intent, and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;
	private static final String KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Passes a max age of 0, which turns off the staleness test in loadPlaylist because that test
	 * only applies when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio565695_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	

	/**
	 * Static so a playlist outlives each job and is visible through getSharedPlaylist; LOAD writes
	 * it, EXPAND reads and replaces it, SAVE reads it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread uses them; savePlaylist also reuses the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio565695_PlaylistManager() {
		super("Audio565695_PlaylistManager");
	}
	
	/**
	 * This is the only method in IntentService that gets executed on its own thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: an intent without this extra gets 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				// A missing or empty filename fails at once with ERROR_LOADING; the error
				// broadcast includes the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					// Cancellation from the flag, the loader or the expander is checked only after
					// loadPlaylist returns, and it takes priority over a returned playlist.
					Playlist playlist = loadPlaylist(filename, maxAge);
				
					// see if loading still needs to be done
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					// load success
					} else if (playlist != null) {
						// Published before the broadcast so receivers calling getSharedPlaylist on
						// BROADCAST_PLAYLIST_LOADED see the new playlist.
						sharedPlaylist = playlist;
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
						broadcastManager.sendBroadcast(outIntent);
						
					// load failed
					} else {
						// The status set inside loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(outIntent);
					}
				}
					
				return;
					
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on one snapshot of the shared playlist even if setSharedPlaylist is called
				// meanwhile.
				final Playlist inPlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				boolean savePlaylist = false;

				if (inPlaylist != null) {
					final String playlistId = inPlaylist.id;
					final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a missing filename gives null, and !"".equals(null) is true, so
					// saving can still be requested; savePlaylist then rejects the null name with
					// ERROR_SAVING.
					savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
						
					} else if (inPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so a cancel from onStartCommand
							// or onDestroy can reach it while addTracks runs on this thread.
							expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
							
							if (expander != null) {
								final String[] files = res.getStringArray(filesID);
								final String[] titles = res.getStringArray(titlesID);
								final String[] descriptions = res.getStringArray(descriptionsID);
								final String [] trackTypes  = res.getStringArray(typesId);
									// The expander starts from only id and name, so the remaining
									// metadata is copied from the source playlist before tracks
									// are added.
									expander.description = inPlaylist.description;
									expander.artwork = inPlaylist.artwork;
									expander.author = inPlaylist.author;
									expander.category = inPlaylist.category;
									
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// Checked after building, so a cancellation during addTracks discards any
					// playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					// successfully expanded playlist
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the source playlist before sharedPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(inPlaylist);
											
						// broadcast expanded playlist notification
						sharedPlaylist = expandedPlaylist;
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
						// The save runs after this broadcast, so receivers learn of the expansion
						// first; status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						broadcastManager.sendBroadcast(outIntent);
						
						// saving option
						if (savePlaylist)
							savePlaylist(expandedPlaylist, filename);
						
					// playlist not expanded
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
// no playlist to expand
				} else { 
					// Reached when nothing has set sharedPlaylist yet; the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist inPlaylist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever sharedPlaylist holds now; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(inPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if it's a CANCEL intent, we need to handle it ASAP
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread before the intent is queued, so these flags change while the
			// worker may still be busy with an earlier job.
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * The SAVING check spares the loader that savePlaylist installed, so a running save is not
	 * marked cancelled, while pending or running load and expand jobs are.
	 */
	@Override
	public void onDestroy() {
		// if loading, set the cancel flag; if saving, don't cancel it, just let it run till the end
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// if expanding, cancel it
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}


	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return null;
		
		try {
			// Taken before load so the age counts from when loading began.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// A failed loader sets ERROR_LOADING; a cancelled one returns null without a new
			// status, leaving the caller's check to set CANCELLED_LOADING.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			
			final long age = now - loader.timestamp;
			
			// Example: with maxAge 86,400,000, a file saved 90,000,000 ms ago is STALE. A
			// timestamp in the future, giving a negative age, is also STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
				
			} else {
				// Reached when maxAge is 0 or negative, whatever the age, or when the age lies
				// within 0..maxAge; AudioService is told before the playlist is returned.
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}

		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is its subclass, so a
			// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = false;
		
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onDestroy now sees this save loader and its SAVING
			// check keeps it from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
				return;
			
			try {
				loader.save(this, filename);
				// Status becomes SAVED only after save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);

				Intent outIntent = new Intent();
				outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(outIntent);
				
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
			
		} else {
			error = true;
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit() writes synchronously on the calling thread, so readStatus sees the new value as
	 * soon as this returns; the field keeps the in-process copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.soltevo.moha_lasquale.Audio565695.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	
	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at call time, so every caller sets the status before calling
		// this.
		outIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			outIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(outIntent);
	}

	
	//	#####################################################################
	//	STATIC METHODS
	//	#####################################################################
	
	public static String getActionPrefix() {
		return "com.soltevo.moha_lasquale.Audio565695.PlaylistManager.";
	}


	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}


	/**
	 * Returns UNKNOWN until some status has been stored; after that, the last stored enum name,
	 * which persists across service instances.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.soltevo.moha_lasquale.Audio565695.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS))
			readStatus =  PlaylistStatus.valueOf( prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
		
		return readStatus;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Each helper makes one read of the stored status, so it reflects the last setStatus call from
	 * any service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Lets other classes install a playlist that a later EXPAND or SAVE uses without a LOAD.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	
}
