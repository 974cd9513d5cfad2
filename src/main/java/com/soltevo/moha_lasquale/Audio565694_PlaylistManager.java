/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * choosing the job by the intent's action. Each job moves a PlaylistStatus through setStatus,
 * which also stores it in private shared preferences so the static isLoading, isExpanding and
 * isSaving checks can read it from any context through loadStatus. Results go out as local
 * broadcasts whose actions share getActionPrefix. A loaded or expanded playlist is kept in the
 * static sharedPlaylist, which later expand and save jobs read, so those jobs depend on an earlier
 * load or setSharedPlaylist call. Cancel intents take effect in onStartCommand on the main thread,
 * so they can flag a job that is already running instead of waiting behind it in the queue.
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

public class Audio565694_PlaylistManager extends IntentService {

	/**
	 * The action strings share the prefix used by the broadcasts; onHandleIntent matches them with
	 * equals, so an intent with any other action does nothing.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String EXTRA_FILENAME = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name; it is set on error broadcasts and on the not-loaded
	 * broadcast.
	 */
	public static final String EXTRA_STATUS = "com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID";
    
	/**
	 * Static so it outlives each service instance, since an IntentService stops itself once its
	 * queue is empty; the next expand or save job reads whatever the last load, expand or
	 * setSharedPlaylist stored here.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Set only by onStartCommand for a cancel intent and never reset, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and onDestroy read this
	 * field, while other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
    
    public Audio565694_PlaylistManager() {
    	super(Audio565694_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a load intent that lacks this
	 * extra gets the default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio565694_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
        return intent;
	}

	/**
	 * Loads filename through a new PlaylistLoader kept in the loader field, so a cancel can reach
	 * it, and returns the playlist only when it is fresh; a cancelled, failed, stale or missing
	 * load yields null, and every case except cancel records its status here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		PlaylistStatus status;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long 
					now = System.currentTimeMillis(),
					then = 0L;
				playlist = null;
				loader.load(this, filename);
				// A cancelled load returns without setting a status; the caller reports it as
				// cancelled. A failed load is recorded as ERROR_LOADING.
				if (loader.isCancelled())  return playlist; 
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				then = loader.timestamp;
				long age = now - then;
				// A maxAge of 0 or less skips this check. Example: maxAge 1000 with a timestamp
				// 1500 ms old gives age 1500 > 1000, so STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the playlist before onHandleIntent stores it in
				// sharedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works even when no service instance is
	 * running; it returns UNKNOWN when nothing is stored, and valueOf throws if the stored string
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus.
		SharedPreferences preferences = context.getSharedPreferences(
				"com.soltevo.moha_lasquale.Audio565694.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    public static String getActionPrefix() {
        return "com.soltevo.moha_lasquale.Audio565694.PlaylistManager.";
    }

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
    

	/**
	 * Writes playlist through a PlaylistLoader that wraps it, then broadcasts PLAYLIST_SAVED with
	 * the filename. A null playlist, a null or empty filename, or an IOException each end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	        // SAVING is set before the loader field is replaced, and onDestroy does not cancel the
	        // loader while status is SAVING, so a save in progress is not flagged as cancelled.
	        setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	/**
	 * commit writes synchronously on the worker thread, so the stored status is in place before
	 * any broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.soltevo.moha_lasquale.Audio565694.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The status extra lets receivers tell which failure or cancel this was; filename and playlist
	 * id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}


	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}


    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


	/**
	 * EXPANDING counts here and in isSaving, so during an expand both isLoading and isSaving
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Every job broadcasts through this, so it has to be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed, unfinished work is flagged as cancelled; the loader is
		// left alone while status is SAVING so that a save is not interrupted.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the staleness limit is 86400000 ms; a value of 0 or less turns
            // the check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
	            Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns because a cancelled loader
                // returns without a status. A cancel on the instance, on the loader, or on an
                // expander kept from an earlier expand job in this instance is each reported as
                // CANCELLED_LOADING.
                if (cancelled 
                		|| (loader != null && loader.isCancelled())
                		|| (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            		return;
                }
            	if (playlist != null) {
            		if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is set before the broadcast so that receivers can fetch
                        // it with getSharedPlaylist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	} else {
                    // A null result without a cancel covers NOT_FOUND, STALE and ERROR_LOADING,
                    // and the status extra tells them apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	}
            }
		} else if (ACTION_EXPAND.equals(action)) {

        	// Expanding rebuilds the tracks of sharedPlaylist from four string-array resources
        	// named by id extras, keeping the source's id and name; it fails at once when no
        	// playlist is shared.
        	setStatus(PlaylistStatus.EXPANDING);

        	Playlist playlist = null;
        	Playlist source = sharedPlaylist;
        	if (source == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = source.id;
        	// A missing id defaults to 0, and getStringArray throws Resources.NotFoundException
        	// for an id that does not exist.
        	int
        		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
        		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
        		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
        		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = !"".equals(filename)
        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id); 
                return;
        	} else if (source != null) {
            	Resources resources = getResources();
            	if (resources != null) {
            		String[] 
            			files = null, titles = null, 
            			descriptions = null, trackTypes = null;
            		expander = new Playlist.PlaylistExpander(source.id, source.name);
            		if (expander != null) {
            			files = resources.getStringArray(filesResId);
            			titles = resources.getStringArray(titlesResId);
            			descriptions = resources.getStringArray(descriptionsResId);
            			trackTypes = resources.getStringArray(trackTypesResId);
            			// The expanded playlist keeps the source's description, category, artwork and
            			// author. Only the tracks come from the resource arrays.
            			expander.description = source.description;
            			expander.category = source.category;
            			expander.artwork = source.artwork;
            			expander.author = source.author;
		        		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            		}
            	}
        	}
        	// onStartCommand can cancel the expander while build runs; a cancel overrides any
        	// playlist that build returned.
        	if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
        	}
            if (playlist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	// AudioService receives the source playlist, while the expanded one goes into
            	// sharedPlaylist and the broadcast.
            	AudioService.onPlaylistExpanded(source);
    			if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
    			}
	        	// The save runs in this same job after the expanded broadcast and sends its own
	        	// saved or error broadcast.
	        	if (saveAfterExpanding) {
            		savePlaylist(playlist, filename);
        			return;
            	}
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saves whatever sharedPlaylist holds; when it is null, savePlaylist reports
        	// ERROR_SAVING.
        	savePlaylist(sharedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
		
	}

	/**
	 * Runs on the main thread for each incoming intent before it is queued, so a cancel reaches
	 * the loader or expander of a job that is already running. stopSelf asks the service to stop,
	 * which leads to onDestroy, and the cancel intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
