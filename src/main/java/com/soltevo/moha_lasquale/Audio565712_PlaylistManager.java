/*
 * Loads, expands and saves one shared playlist on a background worker, one request at a time, and
 * reports each outcome to the rest of the app through local broadcasts. Each step first records a
 * PlaylistStatus, both in a volatile field and in shared preferences, so the static status checks
 * can see progress from outside the service. A load stores its result in a static field that a
 * later expand reads and replaces, and that a save writes out, so expand and save need a load to
 * have run first. Cancel requests skip the queue and mark the loader and expander as cancelled
 * while they run.
 */
package com.soltevo.moha_lasquale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each started intent reaches onHandleIntent on one worker thread in arrival
 * order, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio565712_PlaylistManager extends IntentService {

    public static String getPrefix() {
        return "com.soltevo.moha_lasquale.Audio565712.PlaylistManager.";
    }
    private static final String PREFS_NAME = "com.soltevo.moha_lasquale.Audio565712.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Static, so the playlist outlives any one service instance and stays readable through
     * getLoadedPlaylist after the service stops.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The volatile fields below are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio565712_PlaylistManager() {
        super(Audio565712_PlaylistManager.class.getSimpleName());
    }

    static final Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio565712_PlaylistManager.class);
        // The playlist file to load.
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the age check, so a saved playlist
        // is always used.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns null on every path except a fresh, uncancelled, successful load; the reason is left
     * in status (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader was cancelled).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // maxAge 0 turns the check off; a negative age means the file's timestamp is
                    // in the future and counts as stale. Example: maxAge 86400000 and a file saved
                    // 172800000 ms earlier gives age 172800000 > maxAge, so status is STALE and
                    // null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so callers outside a running service
     * instance get the last status written by any instance; without a stored value the result is
     * UNKNOWN.
     */
    static final PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String status = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static final void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING; an
     * IOException while saving ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING tells onDestroy to leave this loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preference write because broadcastError reads this.status;
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The receiver learns the failure kind only from EXTRA_STATUS, so setStatus must be called
     * before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static final Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks go through readStatus, so they report the last persisted status even when no
     * service instance is running.
     */
    static final boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx).equals(PlaylistStatus.EXPANDING);
    }

    static final boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus result = readStatus(ctx);
        return result.equals(PlaylistStatus.LOADING) ||
                result.equals(PlaylistStatus.EXPANDING);
    }

    static final boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus result = readStatus(ctx);
        return result.equals(PlaylistStatus.SAVING) ||
                result.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any intent is handled; every broadcast sent from the worker uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to complete.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to one day; createLoadIntent always sets 0,
                // so its loads skip the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive through the shared flag, the loader's own state or the
                    // expander, and any of them turns the load into CANCELLED_LOADING even if a
                    // playlist was read.
                    boolean loadCancelled = cancelled;
                    if (!loadCancelled) {
                        if (playlistFile != null) {
                            if (playlistFile.isCancelled()) {
                                loadCancelled = true;
                            }
                        }
                        if (expander != null) {
                            if (expander.isCancelled()) {
                                loadCancelled = true;
                            }
                        }
                    }
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent extra = new Intent();
                                extra.setAction(BROADCAST_PLAYLIST_LOADED);
                                extra.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load.
                                loadedPlaylist = playlist;
                                extra.putExtra(EXTRA_FILENAME, filename);
                                extra.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(extra);
                            }
                        } else {
                            Intent extra = new Intent();
                            extra.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            extra.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            extra.putExtra(EXTRA_STATUS, status.name());
                            extra.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(extra);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand stored; with none it fails
                // at once with ERROR_EXPANDING and no id.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing resource ids default to 0 and are passed straight to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }
                    Playlist temp = null;
                    // A cancel that came before this point stops expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                temp = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expander cancelled while
                    // building reports CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (temp != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded copy replaces the shared one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (temp != null) {
                            Intent extra = new Intent();
                            extra.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            extra.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = temp;
                            extra.putExtra(EXTRA_PLAYLIST_ID, temp.id);
                            broadcastManager.sendBroadcast(extra);
                        }
                        // Saving runs after the expanded broadcast, so listeners hear of the
                        // expansion before the save finishes or fails.
                        if (saveAfterExpanding) {
                            savePlaylist(temp, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; it checks the playlist and filename and sends
                // its own success or error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
        // the worker is still busy with an earlier intent instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared on this instance, so later loads and expands in the
                // queue also end as cancelled.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels again any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
