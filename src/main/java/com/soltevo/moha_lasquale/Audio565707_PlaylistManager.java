/*
 * Loads, expands and saves the process-wide current Playlist on the IntentService worker thread,
 * one queued intent at a time, and reports each outcome through local broadcasts. LOAD reads a
 * file with a PlaylistLoader and can reject it as stale. EXPAND builds a new playlist from four
 * string-array resources with a PlaylistExpander and can save it afterwards. SAVE writes the
 * current playlist. Every step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so other components can poll it through the static helpers. A CANCEL intent
 * is acted on in onStartCommand, where it flags the active loader and expander.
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

public class Audio565707_PlaylistManager extends IntentService {

    /**
     * IntentService needs a worker-thread name, and the no-argument constructor lets the system
     * create the service.
     */
    public Audio565707_PlaylistManager() {
        super("Audio565707_PlaylistManager");
    }

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing in this class sets it back to false, so later LOAD and
     * EXPAND intents handled by the same instance also see it as set.
     */
    private volatile boolean cancelled;
    /**
     * Latest status written by setStatus. broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader was created last, whether for reading or for saving, so CANCEL and
     * onDestroy can reach it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate and used for every broadcast, so broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared across the process and outlives any one service instance. LOAD and
     * EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions and broadcasts start with the prefix that getActionPrefix returns. The extras keys
     * below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds a LOAD intent with a max age of 0, which skips the staleness check in loadPlaylist.
     * An intent sent without this extra gets the 86400000 ms default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio565707_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.soltevo.moha_lasquale.Audio565707.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it turns the enum name written
     * by setStatus back into a value with valueOf. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.soltevo.moha_lasquale.Audio565707.PlaylistManager", 0);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusString);
            }
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading is marked cancelled when the service is destroyed. This
        // is skipped while status is SAVING, so an in-progress save is not flagged.
        if ((status != PlaylistStatus.SAVING) && (null != loader)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the job that is running.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued by IntentService. onHandleIntent has no
        // CANCEL branch, so it ignores CANCEL when it later dequeues it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = null;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day, 86400000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // This check runs after loading and overrides any result. A playlist read
                    // before CANCEL arrived is discarded, and CANCELLED_LOADING replaces the FRESH
                    // status that loadPlaylist set.
                    if (cancelled
                            || ((null != loader) && loader.isCancelled())
                            || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when a load succeeds and
                                // was not cancelled.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                        } else {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so that error broadcasts name the playlist that was being expanded.
                    String preExpandingPlaylistId = playlist.id;
                    int filesResId = 0;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    int titlesResId = 0;
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                    int descriptionsResId = 0;
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                    int trackTypesResId = 0;
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveExpandedPlaylist = false;
                    // Only an empty name turns off saving. A null name still reads the flag, and
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist result = null;
                    // A CANCEL that arrived before this point stops the work before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources res = getResources();
                        if (null != res) {
                            // The expander takes the id and name, copies description, author,
                            // category and artwork from the current playlist, then adds tracks
                            // from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over a built result, so a playlist that
                    // finished while CANCEL arrived is dropped.
                    if ((null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandingPlaylistId);
                    } else if (null != result) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != result) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist becomes the expanded result only after EXPANDED is
                            // recorded.
                            currentPlaylist = result;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                        // Saving starts after the EXPANDED broadcast, so listeners hear about the
                        // expansion before SAVING or SAVED.
                        if (saveExpandedPlaylist) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, preExpandingPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds when the intent is handled.
                // savePlaylist sets SAVING again and reports ERROR_SAVING if the playlist or name
                // is missing.
                Playlist playlist = currentPlaylist;
                String filename = null;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the loaded playlist or null. On null the reason is left in status: ERROR_LOADING,
     * STALE or NOT_FOUND, or LOADING unchanged when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The start time is taken before reading, so the time spent loading does not count
                // toward the age.
                long timeBegin = System.currentTimeMillis();
                loader.load(this, filename);
                // Stop if reading was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Age is measured against the loader's stored timestamp. Example: with the one-day
                // default of 86400000, a file stamped 90000000 ms before timeBegin gives an age
                // above the limit and is STALE. A timestamp after timeBegin gives a negative age
                // and is STALE too. A maxAgeMillis of 0 or less skips the check.
                long playlistAge = timeBegin - loader.timestamp;
                if ((maxAgeMillis > 0)
                        && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a fresh playlist is built and passed to AudioService.
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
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
     * A null playlist, a null or empty name, or an IOException from save all fall through to the
     * shared ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving during the save reaches this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                    // Returning here skips the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field first, then persists the name under STATUS. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.soltevo.moha_lasquale.Audio565707.PlaylistManager", 0);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }
}
