/*
 * Background service that loads, expands and saves a playlist, handling one intent at a time on
 * its worker thread and reporting each outcome through local broadcasts. Progress is kept in a
 * status field that is also written to private shared preferences, so the static getStatus and
 * is... helpers can read it from any context. The latest loaded or expanded playlist is held in a
 * static field; EXPAND and SAVE act on that field, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is handled in onStartCommand by marking the loader and expander cancelled and
 * stopping the service.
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
 */
public class Audio565690_PlaylistManager extends IntentService
{
	public static final String ACTION_EXPAND = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Name of the preferences file and key that hold the last status name, which getStatus reads
	 * back.
	 */
	private static final String _PREFS   = "com.soltevo.moha_lasquale.Audio565690.PlaylistManager";
	private static final String _STATUS  = "STATUS";
	/**
	 * status, the loader, the expander and cancelled are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStorage;
	/**
	 * Static, so it outlives any one service instance; it is set on a successful load or expansion
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Once a CANCEL intent sets this, it is never cleared, so any later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;



	/**
	 * Convenience method for creating the intent that makes the service load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
		// is accepted.
		Intent result = new Intent(ACTION_LOAD,
		                           null,
		                           context,
		                           Audio565690_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public Audio565690_PlaylistManager()
	{
		super("Audio565690_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null with the status set to the reason: ERROR_LOADING on
	 * cancel, failure or I/O error; NOT_FOUND for a missing file; STALE when too old. The new
	 * loader is stored in playlistStorage so a cancel can reach it while load runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if(playlistStorage != null)
		{
			try
			{
				// now is taken before the load, so time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if(playlistStorage.isCancelled() || playlistStorage.hasFailed())
				{
					// cancelled or failed: nothing loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
					// Check the playlist age
				{
					long age;
					age = now - playlistStorage.timestamp;
					// For example, with maxAge 86,400,000 (one day) a timestamp 25 hours old is
					// STALE. A timestamp in the future, which gives a negative age, is also stale.
					if((maxAge > 0) &&
					   ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN if none was ever stored; a
	 * stored name must match a PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(_PREFS, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String statusName;
			if(prefs.contains(_STATUS))
			{
				statusName = prefs.getString(_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.soltevo.moha_lasquale.Audio565690.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio565690_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Needs a playlist and a non-empty filename. On success it broadcasts SAVED with the filename.
	 * If either is missing, or save throws, the status ends as ERROR_SAVING and the error
	 * broadcast carries the filename. The loader is kept in playlistStorage, but onDestroy does
	 * not cancel it while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist,
	                          final String filename)
	{
		if((playlist != null) &&
		   ((filename != null) && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader syncPlaylist = playlistStorage = new Playlist.PlaylistLoader(playlist);
			if(syncPlaylist != null)
			{
				try
				{
					syncPlaylist.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and persists its name with a synchronous commit, so getStatus
	 * called elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(_PREFS, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must be called first to report the right cause;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish; only a pending or running load is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING &&
		   playlistStorage != null &&
		   (playlistStorage.isPending() || playlistStorage.isRunning()))
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the max age defaults to one day (24*60*60*1000 = 86,400,000
				// ms); createLoadIntent always passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Checked after loading, so a cancel that arrives during the load overrides
				// whatever status loadPlaylist set, even after a successful load.
				if(cancelled ||
				   ((playlistStorage != null) && playlistStorage.isCancelled()) ||
				   ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Not-loaded covers NOT_FOUND, STALE and ERROR_LOADING; the status name tells
				// receivers which one.
				if(playlist == null)
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else if(playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast goes out, so receivers
					// calling getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Expands the current playlist with tracks from four string-array resources whose
				// ids arrive in extras; without a current playlist it fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null,
						prevPlaylist = currentPlaylist;
				boolean saveAfterExpanding = false;
				String playlistId = "";
				if(prevPlaylist != null)
					playlistId = prevPlaylist.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int resIdTracks = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						resIdTrackTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						resIdTrackDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty filename turns off saving after expanding; a null filename does not,
				// and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = (("".equals(filename)) ?
						false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				}
				else if(prevPlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.name);
						if(playlistExpander != null)
						{
							// Each array is looked up by the id from its extra, and the extra
							// defaults to 0, which is not a valid resource id, so all four extras
							// must be supplied.
							String[] f = resources.getStringArray(resIdTracks),
									t = resources.getStringArray(resIdTrackTitles),
									d = resources.getStringArray(resIdTrackDescriptions),
									tt = resources.getStringArray(resIdTrackTypes);
							// Playlist fields that the expander's constructor does not take are
							// copied over from the previous playlist.
							playlistExpander.author = prevPlaylist.author;
							playlistExpander.artwork = prevPlaylist.artwork;
							playlistExpander.description = prevPlaylist.description;
							playlistExpander.category = prevPlaylist.category;
							playlist = playlistExpander.addTracks(f, t, d, tt).build();
						}
					}
				}
				if((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the previous playlist, not the newly built one.
					AudioService.onPlaylistExpanded(prevPlaylist);
					if(playlist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs after the EXPANDED broadcast on the same thread, so the status
					// moves on to SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whichever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * load or expansion already in progress. The CANCEL intent is still passed to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
