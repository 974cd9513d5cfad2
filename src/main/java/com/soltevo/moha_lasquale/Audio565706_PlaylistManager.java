/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks read the last persisted state from any context. A
 * successful load or expansion stores its playlist in a static field, and expand and save read
 * that field, so they fail with an error status until a load succeeds or setLoadedPlaylist is
 * called. A cancel intent is handled in onStartCommand on the main thread: it sets a flag and
 * marks the current loader or expander cancelled, and the worker checks these after each step.
 */
package com.soltevo.moha_lasquale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio565706_PlaylistManager extends IntentService
{
	/**
	 * These three fields are written on the main thread in onStartCommand and onDestroy and read
	 * on the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set by a cancel intent it stays true for the rest of this service instance, so every
	 * later load or expand on it reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every result goes through it, so only receivers registered in this
	 * process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager
			broadcastManager;

	private static final String
			TAG = Audio565706_PlaylistManager.class.getSimpleName()
			,
			ACTION_PREFIX = "com.soltevo.moha_lasquale.Audio565706.PlaylistManager.",
			BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
			EXTRA_PREFIX = "com.soltevo.moha_lasquale.PlaylistManager.extra.",
			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS",

	//////////////////
	// Broadcasts //
	////////////////
	BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",

	////////////////
	// SharedPrefs
	////////////////
	PREFS = "com.soltevo.moha_lasquale.Audio565706.PlaylistManager",
			PREF_STATUS = "STATUS"
			;

	/**
	 * Mirrors the last value written to PREF_STATUS; broadcastError and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus
			status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives the service instance; expand and save take their input from it and a
	 * successful load or expansion replaces it.
	 */
	private static Playlist loadedPlaylist;

	public Audio565706_PlaylistManager()
	{
			super(TAG);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking the
	 * extra gets the 86400000 ms (24 h) default.
	 */
	static Intent createLoadIntent(Context context, String filepath)
	{
		Intent result = new Intent(
				ACTION_LOAD,
				null, context, Audio565706_PlaylistManager.class
		);
		result.putExtra(EXTRA_FILENAME, filepath);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the playlist only when loading neither fails nor is cancelled and the age check
	 * passes; otherwise it returns null with the reason left in status (STALE, NOT_FOUND or
	 * ERROR_LOADING), or status unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMilliSecs)
	{
		Playlist result = null;
		Playlist.PlaylistLoader
				loader = null;
		playlistLoader = new Playlist.PlaylistLoader();
		loader = playlistLoader;
		if (loader != null)
		{
			try
			{
				// Taken before load so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filepath);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// With maxAgeMilliSecs 86400000 and a timestamp two days before now, age is
					// 172800000, which exceeds the limit and gives STALE; with maxAgeMilliSecs 0
					// any age is accepted.
					final long age = now - playlistLoader.timestamp;
					// a positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMilliSecs > 0 && (age < 0L || age > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, before onHandleIntent stores it
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the status persisted by setStatus, falling back to UNKNOWN when none is stored;
	 * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final PlaylistStatus
				fallback = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return sharedPreferences != null
				&& sharedPreferences.contains(PREF_STATUS)
				?
				PlaylistStatus
						.valueOf(
								sharedPreferences
										.getString(
												PREF_STATUS, fallback.name()
										)
						)
				:
				fallback;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that later expand and save intents work on.
	 */
	static void setLoadedPlaylist(Playlist PlaylistIn)
	{
			loadedPlaylist = PlaylistIn;
	}

	/**
	 * A null playlist or a null or empty path yields ERROR_SAVING plus an error broadcast;
	 * otherwise the playlist is wrapped in a new loader that writes it and a saved broadcast
	 * carries the path.
	 */
	private void savePlaylist(Playlist playlist, String filepath)
	{
		boolean bad = playlist == null || filepath == null;

		if (!bad)
		{
			if ("".equals(filepath))
			{
				bad = true;
			}
		}

		if (bad)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the shared loader lets a cancel intent reach the one doing the save, while
			// onDestroy leaves it alone as long as status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(
							this,
							filepath
					);
					setStatus(PlaylistStatus.SAVED);

					Intent saveResult = new Intent();
					saveResult.setAction(BROADCAST_PLAYLIST_SAVED);
					saveResult.addCategory(Intent.CATEGORY_DEFAULT);
					saveResult.putExtra(EXTRA_FILENAME, filepath);
					broadcastManager.sendBroadcast(saveResult);

				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filepath, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a static status check made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must be called before this for receivers to see
	 * the right failure kind.
	 */
	private void broadcastError(String filepath, String playlistId)
	{
		Intent errorResult = new Intent();
		errorResult.setAction(BROADCAST_ERROR);
		errorResult.addCategory(Intent.CATEGORY_DEFAULT);
		errorResult.putExtra(EXTRA_STATUS, status.name());

		if (filepath != null)
		{
			errorResult.putExtra(EXTRA_FILENAME, filepath);
		}

		if (playlistId != null)
		{
			errorResult.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId
			);
		}

		broadcastManager.sendBroadcast(errorResult);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;
		result = getStatus(context) == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus playlistStatus = getStatus(context);
		result = playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;

		return result;
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus playlistStatus = getStatus(context);
		result = playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before onStartCommand and onHandleIntent, so every broadcast below finds
		// this set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING; a pending or running expander
		// is cancelled regardless.
		if (status != PlaylistStatus.SAVING )
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isRunning() || playlistLoader.isPending())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before validating the path so isLoading reports true from the moment the
				// request starts.
				setStatus(PlaylistStatus.LOADING);

				final String filepath = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L
				);
				if (filepath == null || "".equals(filepath))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filepath, maxAgeMilliSecs);

					// Checked after loading returns, so a cancel that arrives mid-load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					}
					else
					{
						// A null result means stale, missing or unreadable; the status sent with
						// the broadcast tells receivers which.
						if (playlist == null)
						{
							Intent loadedResult = new Intent();
							loadedResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedResult.addCategory(Intent.CATEGORY_DEFAULT);
							loadedResult.putExtra(EXTRA_STATUS, status.name());
							loadedResult.putExtra(EXTRA_FILENAME, filepath);
							broadcastManager.sendBroadcast(loadedResult);
						}
						else
						{
							if (playlist != null)
							{
								Intent loadedResult = new Intent();
								loadedResult.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedResult.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so a receiver calling
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = playlist;

								loadedResult.putExtra(EXTRA_FILENAME, filepath);
								loadedResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedResult);
							}
						}
					}
				}
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist =  loadedPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;

					// An absent extra gives 0, which getStringArray below rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filepath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path turns the save off, but a null path with the flag set still
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							;

					Playlist expandedPlaylist = null;

					// A cancel received earlier on this instance stops the expansion before any
					// work is done.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources r = getResources();
							if (r != null)
							{
								// Assigned to the field before building so a cancel arriving
								// during addTracks or build can reach this expander.
								playlistExpander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name
								);

								if (playlistExpander != null)
								{
									// carry the current playlist's state over to the expanded one
									playlistExpander.author = playlist.author;
									playlistExpander.category = playlist.category;
									playlistExpander.artwork = playlist.artwork;
									playlistExpander.description = playlist.description;

									// The four arrays are passed in the order files, titles,
									// descriptions, track types.
									expandedPlaylist = playlistExpander.addTracks(
											r.getStringArray(filesResId),
											r.getStringArray(titlesResId),
											r.getStringArray(descriptionsResId),
											r.getStringArray(typesResId)
									)
											.build()
									;
								}
							}
						}
					}

					// Cancellation during the build takes priority over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist as it was before expansion,
							// before loadedPlaylist is replaced below.
							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null)
							{
								Intent loadedResult = new Intent();
								loadedResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedResult.addCategory(Intent.CATEGORY_DEFAULT);

								loadedPlaylist = expandedPlaylist;
								loadedResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(loadedResult);
							}

							// The save runs on the same worker thread, so status moves from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filepath);
							}
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Marked before reading the playlist so isSaving is true at once; savePlaylist
				// then sets the final status.
				setStatus(PlaylistStatus.SAVING);

				Playlist
						playlist = loadedPlaylist
						;
				final String filepath = intent.getStringExtra(EXTRA_FILENAME)
						;
				savePlaylist(playlist, filepath);
			}
			else if (ACTION_CANCEL.equals(action))
			{
					// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any expander still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
