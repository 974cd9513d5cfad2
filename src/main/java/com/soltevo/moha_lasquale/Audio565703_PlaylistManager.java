/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a named playlist file, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes the current playlist to a
 * file. Each stage writes its status to both the status field and SharedPreferences through
 * setStatus, so the static readers (readStatus, isLoading, isExpanding, isBusy) can query progress
 * without binding to the service. Results leave through local broadcasts, and successful LOAD and
 * EXPAND also replace the static currentPlaylist. EXPAND and SAVE work on whatever currentPlaylist
 * holds, so they depend on an earlier LOAD or setCurrentPlaylist call. CANCEL is handled in
 * onStartCommand on the calling thread, so it can stop a job the worker is already running.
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

public class Audio565703_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance: a successful LOAD or EXPAND writes it,
	 * EXPAND and SAVE read it, and other classes in the package reach it through the getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread to cancel
	 * work while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent. Once true, the LOAD and EXPAND branches treat the current
	 * request and any later one in this instance as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio565703_PlaylistManager() {
		super("Audio565703_PlaylistManager");
	}
	
    /**
     * Returns null unless the file loads and passes the age check. Example: with maxAgeMillis
     * 86400000 and a loader timestamp two hours old, age is 7200000, so the result is FRESH. A
     * timestamp later than now gives a negative age and the result is STALE. A maxAgeMillis of
     * zero or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail sets no status here. The caller then reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);   
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.soltevo.moha_lasquale.Audio565703.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
		        "com.soltevo.moha_lasquale.Audio565703.PlaylistManager",
		        Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading as well, so this is true through both stages of getting a
	 * playlist ready.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		boolean result = status == PlaylistStatus.LOADING ||
		                 status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		boolean result = status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/**
	 * Busy means a write or an expansion is under way. LOADING alone does not count.
	 */
	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		boolean result = status == PlaylistStatus.SAVING ||
		                 status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/**
	 * Sets max age to 0, which loadPlaylist treats as no age limit. The one-day default in
	 * onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.soltevo.moha_lasquale.Audio565703.PlaylistManager.action.LOAD", null,
		                           context, Audio565703_PlaylistManager.class);
		result.putExtra(
		        "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME",
		        filename);
		result.putExtra(
		        "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be set before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone, so shutdown does not mark a write in progress as
        // cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.soltevo.moha_lasquale.Audio565703.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.soltevo.moha_lasquale.Audio565703.PlaylistManager.action.LOAD".equals(action)) {
	            // LOADING is persisted before the filename is checked, so an invalid request
	            // briefly shows as loading before ERROR_LOADING.
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(
	                    "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME");
	            final long maxAgeMillis = intent.getLongExtra(
	                    "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
	            if (filename != null && !"".equals(filename)) {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation takes priority over a loaded result. If CANCEL arrives after
	                // loading finished, the playlist is dropped and never stored. An expander left
	                // cancelled by an earlier EXPAND in this instance also counts.
	                if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
                    }
	                else if (playlist != null) {
	                    if (playlist != null) {
	                    	// Stored before the broadcast so receivers can fetch the playlist
	                    	// through getCurrentPlaylist.
	                    	currentPlaylist = playlist;
	                    	Intent broadcast = new Intent();
	                    	broadcast.setAction(
	                    			"com.soltevo.moha_lasquale.Audio565703.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    	broadcast.addCategory("android.intent.category.DEFAULT");
	                    	broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", filename);
	                    	broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID",
	                    			playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
	                }
	                else {
	                	// STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
	                	// ERROR_LOADING.
	                	Intent broadcast = new Intent();
	                	broadcast.setAction(
	                			"com.soltevo.moha_lasquale.Audio565703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                	broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS", status.name());
	                	broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Covers a null or empty filename. A null filename is left out of the error
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
	            }
            }
            else if ("com.soltevo.moha_lasquale.Audio565703.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds from the playlist already in memory. With nothing loaded it goes
                // straight to ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource-id extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(
                            "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra(
                            "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(
                            "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so if the flag is set it still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resource is read, so an earlier CANCEL stops the
                    // expansion without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrResId);
                                final String[] types = resources.getStringArray(typesResId);
                                // All of the following calls go to this local reference, which
                                // holds the expander the field pointed to at this moment.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                // Carry the parent playlist's details over to the expanded one
                                currentExpander.artwork = playlist.artwork;
                                currentExpander.category = playlist.category;
                                currentExpander.author = playlist.author;
                                currentExpander.description = playlist.description;
                                expandedPlaylist = currentExpander
                                        .addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // As with LOAD, a cancelled expander takes priority even when build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.soltevo.moha_lasquale.Audio565703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers see it through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving starts only after the EXPANDED broadcast, so the persisted status
                        // then moves on to SAVING and ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.soltevo.moha_lasquale.Audio565703.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null here. savePlaylist reports that case as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
	}
	
	/**
	 * Puts a saving loader in the shared loader field. Because status is SAVING while it runs,
	 * onDestroy skips it, while CANCEL still marks its state cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist == null || filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }
	    else {
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.soltevo.moha_lasquale.Audio565703.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
	}
	
	/**
	 * commit writes synchronously, which is acceptable on the worker thread, so a readStatus call
	 * right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    // Save status to SharedPreferences
        final SharedPreferences prefs = getSharedPreferences(
                "com.soltevo.moha_lasquale.Audio565703.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the current field, so every caller sets the status first. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.soltevo.moha_lasquale.Audio565703.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
