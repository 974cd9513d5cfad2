/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the static
 * current playlist plus four string-array resources, and SAVE writes the current playlist to a
 * file. Progress is kept as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so the static helpers such as isLoading can read it from other components.
 * The static currentPlaylist is the shared state: LOAD and EXPAND replace it on success, and
 * EXPAND and SAVE read it. Cancel requests are caught in onStartCommand, which flags the running
 * loader or expander before the cancel intent itself is queued.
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

public class Audio565713_PlaylistManager extends IntentService {
    
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a cancel request; once true, any LOAD or EXPAND later handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the last status written to preferences; broadcastError copies it into every error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives a single service instance, which stops once its intent queue
	 * is empty.
	 */
	private static Playlist currentPlaylist;
	
    static private final String	ACTION_LOAD		= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".action.LOAD";
    static private final String	ACTION_EXPAND	= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".action.EXPAND";
    static private final String	ACTION_SAVE		= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".action.SAVE";
    static public final String	ACTION_CANCEL	= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".action.CANCEL";

    static private final String	BROADCAST_ACTION_PLAYLIST_LOADED	= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
    static private final String	BROADCAST_ACTION_PLAYLIST_NOT_LOADED= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
    static private final String	BROADCAST_ACTION_PLAYLIST_SAVED		= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
    static private final String	BROADCAST_ACTION_PLAYLIST_EXPANDED	= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
    static private final String	BROADCAST_ACTION_ERROR				= "com.soltevo.moha_lasquale.Audio565713.PlaylistManager" + ".broadcast.ERROR";

    static private final String EXTRA_FILENAME = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_STATUS = "com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID	= "com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * When a LOAD intent lacks this extra the age limit defaults to one day; a value of zero or
     * less turns the age check off.
     */
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the four string arrays that EXPAND turns into tracks, read in the same order
     * by addTracks.
     */
    static private final String EXTRA_FILES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // one day
    static private final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Audio565713_PlaylistManager() {
		super("Audio565713_PlaylistManager");
	}
    
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio565713_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	// Zero disables the staleness check, because loadPlaylist only compares ages when the
    	// limit is above zero.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
    	return intent;
    }
    
    /**
     * Returns null on every failure, after setting a status that explains why; the loader is kept
     * in a field so a cancel request can reach it mid-load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
    	Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
        	if (loader != null)
        	{
        		// Taken before loading so the time spent reading the file does not add to the
        		// file's age.
        		long now = System.currentTimeMillis();
        	    loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed())
                {
                	result = null;
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // ...first check the age of the file, if needed
                    long fileAge = now - loader.timestamp;
                    // For example, with a limit of 86400000 a file stamped 90000000 ms ago is
                    // STALE; a timestamp in the future gives a negative age and is also treated as
                    // STALE.
                    if (maxAgeMilliseconds > 0L && (fileAge < 0L || fileAge > maxAgeMilliseconds))
                    {
                    	result = null;
                    	setStatus(PlaylistStatus.STALE);
        	        }
                    else
                    {
                    	// ...then build the playlist.
                    	result = loader.getPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
        	}
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    	return result;
    }
    
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = ctx.getSharedPreferences("com.soltevo.moha_lasquale.Audio565713.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) {
    		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    		// constant.
    		result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
	}

	public static String getPrefix() {
		return "com.soltevo.moha_lasquale.Audio565713.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist theplist) {
    	currentPlaylist = theplist;
	}

	/**
	 * A null playlist or a null or empty name skips straight to ERROR_SAVING without ever passing
	 * through SAVING; success returns early after the saved broadcast, while an IOException falls
	 * through to the same error path.
	 */
	private void savePlaylist(Playlist plist, String destName) {
    	if (plist != null && destName != null && !"".equals(destName)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(plist);
    		if (loader != null) {
   	        	try {
   	        		loader.save(this, destName);
   	                setStatus(PlaylistStatus.SAVED);
   		        	Intent intent = new Intent();
   		        	intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
   		        	intent.addCategory(Intent.CATEGORY_DEFAULT);
   		        	intent.putExtra(EXTRA_FILENAME, destName);
   		        	broadcaster.sendBroadcast(intent);
   					return;
   				} catch (IOException e) {
   					e.printStackTrace();
   				}
   	        	// fall through
    		}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(destName, null);
	}
    
	/**
	 * commit writes synchronously, so the new status is in preferences before any broadcast that
	 * follows it is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.soltevo.moha_lasquale.Audio565713.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit(); 
			}
		}
	}

	/**
	 * Callers set the status first, since the broadcast carries whatever status is current.
	 */
	private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name()); 
    	if (fileName != null) {
        	intent.putExtra(EXTRA_FILENAME, fileName); 
    	}
    	if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
    	}
    	broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	// Every broadcast goes through this manager, and onCreate runs before any intent is
    	// handled.
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running save is not interrupted
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	Resources resources = null;
    	Playlist playlist = null;
    	String fileName = null;
    	boolean saveAfterExpanding;
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// Intents built by createLoadIntent always carry 0 here, so only intents from
	        	// elsewhere get the one-day default.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	if (fileName == null || "".equals(fileName)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(fileName, null);
	        		return;
	        	}
	        	playlist = loadPlaylist(fileName, maxAge);
	        	// Checked after loading, because a cancel can arrive through onStartCommand while
	        	// the load is running.
	        	if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(fileName, null);
    	        	return;
	        	} 
	        	if (playlist != null) {
	        		if (playlist != null) {
	    	        	Intent localIntent = new Intent();
	    	        	localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	    	        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	// The shared playlist changes only when loading succeeded.
	    	        	currentPlaylist = playlist;
	    	        	localIntent.putExtra(EXTRA_FILENAME, fileName);
	    	        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	        	broadcaster.sendBroadcast(localIntent);
	        		}
	        	} else {
		        	Intent localIntent = new Intent();
		        	localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
		        	// ERROR_LOADING.
		        	localIntent.putExtra(EXTRA_STATUS, status.name());
		        	localIntent.putExtra(EXTRA_FILENAME, fileName);
		        	broadcaster.sendBroadcast(localIntent);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Reads the shared playlist once so the rest of the expansion works on one
	        	// consistent source.
	        	Playlist source = currentPlaylist;
	        	if (source == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            	return;
	        	}
	        	String plistId = source.id;
	            int fileUrlsResId =	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null file name passes the empty-string test, so the flag then depends only on
	        	// the extra; savePlaylist later rejects the null name with ERROR_SAVING.
	        	saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	        	if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, source.id);
	            	playlist = null;
	            	return;
	        	} else if (source != null && (resources = getResources()) != null)
	        	{
		        	builder = new Playlist.PlaylistExpander(source.id, source.name);
		        	if (builder != null) {
			        	String[] fileUrls = resources.getStringArray(fileUrlsResId);
			        	String[] titles = resources.getStringArray(titlesResId);
			        	String[] descriptions = resources.getStringArray(descriptionsResId);
			        	String[] trackTypes = resources.getStringArray(trackTypesResId);
		        		// The expander takes its descriptive fields from the source, so only the
		        		// track list differs.
		        		Playlist.PlaylistExpander expander = builder;
		        		expander.description = source.description;
		        		expander.artwork = source.artwork;
		        		expander.author = source.author;
		        		expander.category = source.category;
		        		playlist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
		        	} else {
		        		playlist = null;
		        	}
	        	} else {
	        		playlist = null;
	        	}
	        	// The expander may be cancelled from the main thread while build runs, so this is
	        	// checked before any success is reported.
	        	if (builder != null && builder.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, plistId);
    	        	return;
	        	} 
	        	if (playlist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		// AudioService receives the source playlist; currentPlaylist is replaced by
	        		// the expanded one just below.
	        		AudioService.onPlaylistExpanded(source);
	        		if (playlist != null) {
	    	        	Intent localIntent = new Intent();
	    	        	localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	    	        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	currentPlaylist = playlist;
	    	        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	        	broadcaster.sendBroadcast(localIntent);
	        		}
	        		if (saveAfterExpanding) {
	        			// Saving happens after the expanded broadcast, so the final status becomes
	        			// SAVED or ERROR_SAVING rather than EXPANDED.
	        			savePlaylist(playlist, fileName);
	        			return;
	        		}
	        	} else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError((String)null, plistId);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// savePlaylist sets SAVING again, but only after its own null and empty-name
	        	// checks pass.
	        	setStatus(PlaylistStatus.SAVING);
	        	playlist = currentPlaylist;
	        	fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, fileName);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
    	}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still being handled.
        final String action = (intent != null ? intent.getAction() : "");
        if (ACTION_CANCEL.equals(action)) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (builder != null) {
        		builder.cancel();
        	}
        	// Stops the service once its queue is done, and onDestroy then cancels whatever loader
        	// or expander is still running.
        	stopSelf();
        }
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
