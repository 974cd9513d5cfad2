/*
 * Runs playlist loading, expanding and saving as queued background work, each request arriving as
 * an intent and reporting its outcome through local broadcasts. A load reads a file, rejects it
 * when older than a maximum age, and stores the result in a static current playlist. An expand
 * builds a new playlist from that current one plus tracks from string-array resources, and can
 * then save it; a save writes the current playlist to a file. Progress is kept in a status field
 * and mirrored to a private SharedPreferences entry, so the static getters can report it without a
 * service instance. A cancel intent is handled in onStartCommand, before the worker queue, by
 * setting flags that running work checks.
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

public class Audio565704_PlaylistManager extends IntentService {
    /**
     * Names actions and broadcasts, and is also the name of the SharedPreferences file that holds
     * the persisted status.
     */
    private static final String PREFIX = "com.soltevo.moha_lasquale.Audio565704.PlaylistManager";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.soltevo.moha_lasquale.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Key of the status entry; it needs no prefix because the preferences file itself is named by
     * PREFIX.
     */
    private static final String STATUS = "STATUS";
    private static final String PLAYLIST_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * In-memory copy of the status, read by onDestroy and by broadcastError; volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent loader and expander so that a cancel or onDestroy can reach work still
     * in progress; savePlaylist also replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared with callers outside the service: it is replaced after a successful load or expand,
     * and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio565704_PlaylistManager() {
        super("Audio565704_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies a positive
     * limit; without this extra the default of 24 hours would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio565704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any component that has
     * a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key; valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if(sharedPreferences.contains(STATUS)) {
                String name = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }
        return playlistStatus;
    }

    /**
     * Updates both copies; commit writes synchronously, so once this returns, getStatus called
     * from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    public static String getActionPrefix() { return PREFIX + "."; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this instance, so onHandleIntent relies on onCreate having run
        // first, which the service lifecycle ensures.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving because savePlaylist reuses the loader field, and a save in
        // progress should not be marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);  // 24 hours
                // A null or empty filename fails with ERROR_LOADING before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked only after loadPlaylist returns; a cancelled load is
                // reported through ERROR_ACTION with status CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent done = new Intent();
                        done.setAction(PLAYLIST_LOADED_ACTION);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers calling
                        // getCurrentPlaylist already see it.
                        currentPlaylist = playlist;
                        done.putExtra(EXTRA_FILENAME, filename);
                        done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(done);
                    }
                } else {
                    // loadPlaylist has already set the status that explains the null result.
                    Intent done = new Intent();
                    done.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    done.putExtra(EXTRA_STATUS, status.name());
                    done.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(done);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy shadows the static field, so a setCurrentPlaylist call during
                // expansion does not change the source playlist.
                final Playlist currentPlaylist = Audio565704_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Resources resources;
                Playlist playlist = null;
                final String playlistId = currentPlaylist.id;
                // Each absent extra leaves its resource id at 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename other than empty; a null
                // filename still passes this test and is then turned away in savePlaylist with
                // ERROR_SAVING.
                boolean saveWhenExpanded = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    // reports the cancel and stops here
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null && (resources = getResources()) != null) {
                    // Stored in the field so that a cancel from onStartCommand can reach the
                    // expander while tracks are being added.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        // The four arrays are read as parallel lists, one entry per track; an id
                        // of 0 is not a valid resource and makes getStringArray throw
                        // Resources.NotFoundException.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander currentExpander = expander;
                        // Carries the source playlist's author, category, artwork and description
                        // into the expanded one.
                        currentExpander.author = currentPlaylist.author;
                        currentExpander.category = currentPlaylist.category;
                        currentExpander.artwork = currentPlaylist.artwork;
                        currentExpander.description = currentPlaylist.description;
                        playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                } else {
                    playlist = null;
                }
                // This catches a cancel that arrived during addTracks or build, and reports it
                // with the source playlist id captured earlier.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the source playlist from the local copy; the static field is
                    // replaced with the expanded playlist only afterwards.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        Intent done = new Intent();
                        done.setAction(PLAYLIST_EXPANDED_ACTION);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio565704_PlaylistManager.currentPlaylist = playlist;
                        done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(done);
                    }
                    // The save runs on the same worker thread after the expanded broadcast, moving
                    // the status on to SAVED or ERROR_SAVING.
                    if (saveWhenExpanded) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio565704_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or hits a missing file or an I/O
     * error; each of these except a cancel leaves its own status for the caller's NOT_LOADED
     * broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not add to the
                // file's age.
                final long start = System.currentTimeMillis();
                // open and validate
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // check staleness of file
                final long age = start - loader.timestamp;
                if (maxAgeMilliSecs > 0
                    && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only this path returns a playlist, and it leaves the status at FRESH.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early; invalid input or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // save playlist; if anything goes wrong, bail
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(PLAYLIST_SAVED_ACTION);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends whatever the status field currently holds, so callers set the status first; the
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent done = new Intent();
        done.setAction(ERROR_ACTION);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            done.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            done.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(done);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // stop any loading
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // cancel any expansion in progress
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
