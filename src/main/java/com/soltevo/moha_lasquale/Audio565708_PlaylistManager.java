/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the work from the
 * action. LOAD reads a file through a Playlist.PlaylistLoader. EXPAND builds a new playlist from
 * the shared lastPlaylist and four string-array resources through a Playlist.PlaylistExpander.
 * SAVE writes lastPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static helpers let other components query progress without binding to
 * the service. A CANCEL request takes effect in onStartCommand on the main thread while the worker
 * may still be busy, and because EXPAND and SAVE read lastPlaylist, a LOAD or setLastPlaylist has
 * to come first.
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
 * IntentService that loads, expands and saves playlists in the background.
 */
public class Audio565708_PlaylistManager extends IntentService {

    static final String KEY_PREFIX = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.";
    static final String PREFERENCES_NAME = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager";

    /**
     * Actions queued to onHandleIntent; CANCEL does its work in onStartCommand, and its queued
     * copy does nothing once it reaches onHandleIntent.
     */
    static final String ACTION_LOAD = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.action.CANCEL";

    /**
     * Local broadcasts, all sent with CATEGORY_DEFAULT; the ERROR one carries EXTRA_STATUS so
     * receivers can tell which step failed or was cancelled.
     */
    static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR_BROADCAST = "com.soltevo.moha_lasquale.Audio565708.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys: the four *_RES_ID extras name string-array resources read by EXPAND, and
     * SAVE_AFTER_EXPANDING makes EXPAND also write its result to EXTRA_FILENAME.
     */
    static final String EXTRA_FILENAME = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.moha_lasquale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.soltevo.moha_lasquale.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.moha_lasquale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.moha_lasquale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; LOAD uses it as the maximum age when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long MILLISECONDS_IN_A_DAY = 86400000L;

    /**
     * The local broadcast manager
     */
    private LocalBroadcastManager
            broadcastManager;

    /**
     * Set when a cancel request arrives.
     */
    private volatile boolean
            cancelled = false;

    /** The implementation instance responsible for loading playlists */
    private volatile Playlist.PlaylistLoader storage;

    /** The implementation instance responsible for expanding playlists */
    private volatile Playlist.PlaylistExpander expander;

    /** Current status, also persisted in the shared preferences */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The last playlist we've dealt with. */
    private static Playlist lastPlaylist;

    /**
     * Handles a playlist loading request.
     *
     * @param file   the file name to load
     * @param maxAge the file is ignored if its timestamp is more than <code>maxAge</code>
     *               milliseconds ago or lies in the future (0 or less disables the check)
     * @return the loaded playlist (<code>null</code> if not loaded)
     */
    private Playlist loadPlaylist(String file, long maxAge) {

        Playlist result = null;
        // A new loader for each request is kept in the field so onStartCommand and onDestroy can
        // mark it cancelled from the main thread while load runs here.
        storage = new Playlist.PlaylistLoader();
        if(storage != null) try {
            // The clock is read before loading, so the time spent loading is not counted in the
            // playlist's age.
            long now = System.currentTimeMillis();
            storage.load(this, file);
            // A cancelled load returns null and leaves the status as the caller set it.
            if(!storage.isCancelled() && !storage.hasFailed()) {
                long playlistAge = now - storage.timestamp;
                // Example: now 1,000,000 and timestamp 900,000 give age 100,000, which the one-day
                // default accepts; a timestamp later than now gives a negative age and STALE;
                // maxAge 0 from createLoadIntent accepts any age.
                if(maxAge <= 0L || (playlistAge >= 0L && playlistAge <= maxAge)) {
                    result = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
                else setStatus(PlaylistStatus.STALE);
            }
            else if(storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch(FileNotFoundException no_file) {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be unreachable; a missing file is reported as NOT_FOUND
            // and result stays null.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException load_failed) {
            load_failed.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * @param context the context whose shared preferences hold the status
     * @return the last stored playlist load/expand/save status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Without a stored value the result is UNKNOWN; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if(preferences != null) {
            if(preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The field is set first because the broadcasts read it, then the name is persisted under
     * STATUS; commit blocks until the write finishes, so the stored value is in place before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling, because the status name is what tells receivers the
     * cause; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * lastPlaylist is static, so it outlives each service instance and is the input for both
     * EXPAND and SAVE.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets callers seed the playlist that EXPAND and SAVE will use without running a LOAD.
     */
    static void setLastPlaylist(Playlist last_playlist) {
        lastPlaylist = last_playlist;
    }

    /**
     * These checks read the persisted status, so they work from any component and do not depend on
     * a live service instance.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0, which turns the age check off so a
     * saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context source, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, source, Audio565708_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast, and the
        // storage field is not touched.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write and is kept in the field; because the status is
        // SAVING, onDestroy leaves it running.
        storage = new Playlist.PlaylistLoader(playlist);
        if(storage == null) return;
        try {
            storage.save(this, filename);
            // SAVED is set only once save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast;
            broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch(IOException failed) {
            failed.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any current activity if a loader/expander is still running.
     * A running loader is left alone while saving.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The loader is cancelled by setting its state directly, while the expander goes through
        // its own cancel method.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests and broadcasts their results.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null) return;

        String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_A_DAY);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist read = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, whichever object was flagged, and
            // CANCELLED_LOADING replaces whatever status loadPlaylist set.
            if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if(read != null) {
                Intent broadcast;
                if(read != null) {
                    broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist changes only on a successful load, so a failed load leaves the
                    // previous playlist in place for EXPAND and SAVE.
                    lastPlaylist = read;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, read.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                Intent broadcast;
                broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if(ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once into a local, so the rest of the expansion works on
            // one playlist even if setLastPlaylist is called meanwhile.
            Playlist source = lastPlaylist;
            if(source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                String sourceId = source.id;
                // A missing resource id reads as 0, which is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename and the flag set; a null filename passes the
                // empty check, and savePlaylist then reports ERROR_SAVING.
                boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A cancel that arrived before this point ends the request before any resources
                // are read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if(source != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander starts from the source's id and name and copies its author,
                        // artwork, description and category, so the built playlist keeps the
                        // source's identity while the four arrays go to addTracks.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if(expander != null) {
                            String[] filenames = resources.getStringArray(files_res_id),
                                    titles = resources.getStringArray(titles_res_id),
                                    descriptions = resources.getStringArray(descriptions_res_id),
                                    track_types = resources.getStringArray(types_res_id);
                            expander.author = source.author;
                            expander.artwork = source.artwork;
                            expander.description = source.description;
                            expander.category = source.category;
                            Playlist expander_result = expander.addTracks(filenames, titles, descriptions, track_types).build();
                            expanded = expander_result;
                        }
                    }
                }

                // Expander cancellation is checked before the result, so a playlist built during a
                // cancel is thrown away and lastPlaylist keeps the source.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                }
                else if(expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before the optional save.
                    AudioService.onPlaylistExpanded(source);

                    if(expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as lastPlaylist, so a later
                        // SAVE writes the expanded version.
                        lastPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs within this same request, so its SAVING and then SAVED or
                    // ERROR_SAVING status overwrites EXPANDED, and its broadcast follows the
                    // expanded one.
                    if(save_after_expanding) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            // SAVE writes whatever lastPlaylist holds at this moment; if it is null the result is
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = lastPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * A cancel request marks the service as cancelled, stops any running loader or expander
     * and stops the service.
     *
     * @param intent  the start request
     * @param flags   start flags
     * @param startId a token identifying the start request
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread while onHandleIntent may be busy on the worker thread,
        // which is why these fields are volatile; the cancel intent still goes to super and gets
        // queued.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }

            // stopSelf asks the system to stop the service, and onDestroy then repeats the
            // cancellation for anything still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix() {
        return KEY_PREFIX;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio565708_PlaylistManager() {
        super("Audio565708_PlaylistManager");
    }
}
