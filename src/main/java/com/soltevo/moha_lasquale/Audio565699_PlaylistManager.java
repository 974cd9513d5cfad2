/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, may reject the result as stale, and stores it in the static
 * currentPlaylist. An expand adds tracks from four string-array resources to that playlist through
 * Playlist.PlaylistExpander, and may then save it. A save writes currentPlaylist to a file. Each
 * state change goes to the status field and to SharedPreferences, so other components can poll it
 * through readStatus, while a cancel request arrives in onStartCommand on the main thread and
 * marks the volatile flags and the running loader or expander.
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

public class Audio565699_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance; load and expand replace it,
	 * ACTION_SAVE and ACTION_EXPAND read it, and other classes reach it through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read or write these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * S prefixes the action and broadcast names, and getActionPrefix returns it so receivers can
	 * match names such as S + "broadcast.PLAYLIST_LOADED".
	 */
	private static final String S = "com.soltevo.moha_lasquale.Audio565699.PlaylistManager.";
	private static final String ACTION_LOAD = S + "action.LOAD";
	private static final String ACTION_EXPAND = S + "action.EXPAND";
	private static final String ACTION_SAVE = S + "action.SAVE";
	private static final String ACTION_CANCEL = S + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.soltevo.moha_lasquale.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = S + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Name of the SharedPreferences store that holds the status under PREF_STATUS as an enum name.
	 */
	private static final String PREFERENCES = "com.soltevo.moha_lasquale.Audio565699.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// default maximum age of a loaded playlist: one day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
    public Audio565699_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio565699_PlaylistManager");
    }

	public static String getActionPrefix() {
		return S;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio565699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
		// without this extra gets DEFAULT_MAX_AGE_MILLIS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// The status is stored before any work, so readStatus and isLoadingOrExpanding
            	// report LOADING while the file is read.
            	status = PlaylistStatus.LOADING;
				savePlaylistStatus();
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			DEFAULT_MAX_AGE_MILLIS);
            	// A null or empty name fails at once with ERROR_LOADING; for a null name the error
            	// broadcast carries no file name extra.
            	if(fileName == null || "".equals(fileName)) {
            		status = PlaylistStatus.ERROR_LOADING;
					savePlaylistStatus();
					broadcastError(fileName, null);
            		return;
            	}
            	// loadPlaylist returns a playlist only when the status ends at FRESH; a cancelled
            	// load leaves the status at LOADING and is caught by the check below.
            	Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            	// stop if the request was cancelled
            	if(cancelled || (loader != null && loader.isCancelled()) 
            			|| (expander != null && expander.isCancelled())) {
            		status = PlaylistStatus.CANCELLED_LOADING;
					savePlaylistStatus();
					broadcastError(fileName, null);
            		return;
            	}
            	if(playlist != null) {
                	if(playlist != null) {
                		// broadcast that the playlist is loaded
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// The playlist becomes current before the broadcast is sent, so receivers
                		// that call getCurrentPlaylist see it.
                		currentPlaylist = playlist;
                		broadcast.putExtra(EXTRA_FILENAME, fileName);
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcast);
                	}
            	}
            	else {
                	// broadcast that the playlist can't be loaded
            		Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		// Receivers read the cause here: STALE, NOT_FOUND or ERROR_LOADING, as set in
            		// loadPlaylist.
            		broadcast.putExtra(EXTRA_STATUS, status.name());
            		broadcast.putExtra(EXTRA_FILENAME, fileName);
            		broadcastManager.sendBroadcast(broadcast);
            	}
            }
            else if(ACTION_EXPAND.equals(action)) {
            	status = PlaylistStatus.EXPANDING;
				savePlaylistStatus();
            	
            	Playlist playlist = null;
            	// The static field is read once into a local, so the whole request works on one
            	// playlist even if setCurrentPlaylist replaces the field meanwhile.
            	Playlist currentPlaylist = Audio565699_PlaylistManager.currentPlaylist;
            	if(currentPlaylist != null) {
	            	final String playlistId = currentPlaylist.id;
	            	// Each of the four IDs must name a string array; 0 is not a valid resource ID,
	            	// and getStringArray throws Resources.NotFoundException for it.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// A save follows only when the extra asks for it and the name is not empty; a
	            	// null name passes this test, and savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfter = 
	            		(!"".equals(fileName)) &&
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	// stop if the request was cancelled
	            	if(cancelled) {
	            		status = PlaylistStatus.CANCELLED_EXPANDING;
						savePlaylistStatus();
						broadcastError(null, currentPlaylist.id);
	            		return;
	            	}
	            	else {
		            	if(currentPlaylist != null) {
			            	Resources resources = this.getResources();
			            	// pass the arrays to the expander to expand the playlist
		            		if(resources != null) {
		            			// Storing the expander in the field lets onStartCommand and
		            			// onDestroy cancel this expansion.
		            			expander = new Playlist.PlaylistExpander(currentPlaylist.id,
		            					currentPlaylist.name);
			            		if(expander != null) {
				            		String[] files = resources.getStringArray(filesResId);
				            		String[] titles = resources.getStringArray(titlesResId);
				            		String[] descriptions = resources.getStringArray(descriptionsResId);
				            		String[] trackTypes = resources.getStringArray(trackTypesResId);
			            			// The expanded playlist keeps the current playlist's
			            			// author, description, artwork and category; only tracks are
			            			// added.
			            			expander.author = currentPlaylist.author;
			            			expander.description = currentPlaylist.description;
			            			expander.artwork = currentPlaylist.artwork;
			            			expander.category = currentPlaylist.category;
				            		playlist = expander.addTracks(files, titles, 
				            				descriptions, trackTypes).build();
			            		}
		            		}
	            		}
	            	}
	            	// Cancellation is checked before the result, so an expansion cancelled during
	            	// addTracks or build reports CANCELLED_EXPANDING even when a playlist came
	            	// back.
	            	if(expander != null && expander.isCancelled()) {
	            		status = PlaylistStatus.CANCELLED_EXPANDING;
						savePlaylistStatus();
						broadcastError(null, playlistId);
	            		return;
	            	}
	            	else if(playlist == null) {
	            		status = PlaylistStatus.ERROR_EXPANDING;
						savePlaylistStatus();
						broadcastError(null, playlistId);
	            		return;
	            	}
	            	else {
	            		status = PlaylistStatus.EXPANDED;
						savePlaylistStatus();
						AudioService.onPlaylistExpanded(currentPlaylist);
	            	}
	            	
	            	// if expansion returns a Playlist, broadcast that the playlist has changed
            		if(playlist != null) {
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		// As in the load path, the expanded playlist becomes current before the
	            		// broadcast.
	            		Audio565699_PlaylistManager.currentPlaylist = playlist;
	            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(broadcast);
            		}
	            	// This runs after the EXPANDED broadcast, so receivers get that broadcast
	            	// first and then either SAVED or ERROR.
	            	if(saveAfter) {
	            		savePlaylist(playlist, fileName);
	            	}
            	} 
            	else {
            		// there is no playlist loaded yet!
            		status = PlaylistStatus.ERROR_EXPANDING;
            		savePlaylistStatus();
            		broadcastError(null, null);
            	}
            }
            else if(ACTION_SAVE.equals(action)) {
            	status = PlaylistStatus.SAVING;
				savePlaylistStatus();
            	// save the playlist when requested
            	savePlaylist(currentPlaylist, 
            			intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand()
            }
        }
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio565699_PlaylistManager.currentPlaylist = currentPlaylist;
	}



	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == 
			readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = 
			readStatus(context);
		return (PlaylistStatus.LOADING == status) || 
			(PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = 
			readStatus(context);
		return (PlaylistStatus.SAVING == status) || 
			(PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Reads the stored status, so it works without a running service, and returns UNKNOWN when
	 * nothing has been stored yet; valueOf throws IllegalArgumentException if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREF_STATUS))
				status =  
					PlaylistStatus.valueOf(
							prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the status field as it stands, so callers set status first; the file name and playlist
	 * ID are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}


    private void savePlaylist(Playlist playlist, String fileName) {
    	boolean saved = false;
    	if(playlist != null && (fileName != null) && (!"".equals(fileName))) {
            status = PlaylistStatus.SAVING;
			savePlaylistStatus();
        	// The loader field now wraps this playlist, so a cancel during the save reaches this
        	// loader, while onDestroy leaves it alone because status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if(loader != null) {
        		try {
        			loader.save(this, fileName);
        			saved = true;
        		} catch (IOException e) {
        			saved = false;
        			e.printStackTrace();
        		}
        	} else {
        		return;
        	}
    	}
    	// saved stays false when the playlist is null, the name is null or empty, or save threw
    	// IOException, and each of these ends in ERROR_SAVING.
    	if(saved) {
			status = PlaylistStatus.SAVED;
			savePlaylistStatus();
			// broadcast that the playlist has been saved
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
    	} else {
    		status = PlaylistStatus.ERROR_SAVING;
			savePlaylistStatus();
			broadcastError(fileName, null);
    	}
    }

	/**
	 * Returns the playlist only when the load finished without cancellation or failure and is not
	 * stale; otherwise it returns null and status tells why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		long now = 0L;
		
    	loader = new Playlist.PlaylistLoader();

    	if(loader != null) {
    		try {
    			// now is taken before loading, so the time the load itself takes does not count
    			// toward the age.
    			now = System.currentTimeMillis();
    			loader.load(this, fileName);
    			if(!(loader.isCancelled() || loader.hasFailed())) {
    				// if maxAgeMillis > 0, then consider whether the playlist is too
    				// old and needs renewal
		    		long age = now - loader.timestamp;
		    		// With the one-day default, a timestamp 2 days old gives an age of 172800000,
		    		// which is more than 86400000, so the playlist is STALE; a future timestamp
		    		// gives a negative age and is STALE too; with maxAgeMillis 0 the check is
		    		// skipped.
		    		if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            			status = PlaylistStatus.STALE;
						savePlaylistStatus();
            			playlist = null;
    				}
		    		else {
		    			playlist = loader.getPlaylist(this);
	            		status = PlaylistStatus.FRESH;
						savePlaylistStatus();
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
    			}
    			else if(!loader.isCancelled()) {
    				status = PlaylistStatus.ERROR_LOADING;
					savePlaylistStatus();
    			}
    			else {
    				// loading was stopped or cancelled, which is not an error,
    				// so the status is left unchanged
    			}
    		} catch (FileNotFoundException nf) {
    			// FileNotFoundException is caught before its superclass IOException, so a missing
    			// file is reported as NOT_FOUND rather than ERROR_LOADING.
    			playlist = null;
    			status = PlaylistStatus.NOT_FOUND;
				savePlaylistStatus();
    		} catch (IOException e) {
    			e.printStackTrace();
    			playlist = null;
    			status = PlaylistStatus.ERROR_LOADING;
				savePlaylistStatus();
    		}
    	}
		return playlist;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that follows
	 * each call.
	 */
	private void savePlaylistStatus() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a request
	 * already running in onHandleIntent; super still queues the cancel intent, which
	 * onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check to see if asked to stop the service
		if(intent != null) {
            final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf asks the service to stop, which leads to onDestroy and its own cancel
				// of a loader or expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class uses this manager, so they all depend on onCreate having
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any loading or expansion still in progress
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}
