/*
 * Keeps one in-memory audio cache map as the current cache, tied to a filename, and drives
 * background services through local broadcasts. Download requests start FileDownloader, saves
 * start AudioCacheSaver, loads and preloads start AudioCacheLoader, and downloads made for another
 * cache file are passed on to AudioCacheUpdater. Four nested receivers take those services'
 * results, update the current map and the set of queued URLs, and resend the results under the
 * AudioCache broadcast actions for subscribers. A static filename-to-map table lets maps be found
 * again by name when files are switched or saved. An activeDownloads counter keeps the service in
 * the foreground while downloads run; when it reaches zero, the current cache is saved if
 * hasChanged says so and the foreground notification is removed.
 */
package com.soltevo.moha_lasquale;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevo.moha_lasquale.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Service that holds the audio cache map. It downloads files through
 * FileDownloader, loads and saves the cache through AudioCacheLoader and
 * AudioCacheSaver, updates other caches through AudioCacheUpdater, and
 * rebroadcasts the results to its subscribers.
 */

public class AudioCacheService extends Service implements CacheBinding {
    ////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ////////////////////////////////////////////////////////////////////////////

    private static final String ACTION_STATUS_CHANGE =
            "com.soltevo.moha_lasquale.AudioCache.broadcast.STATUS_CHANGE";

    ////////////////////////////////////////////////////////////////////////////
    // STATE
    ////////////////////////////////////////////////////////////////////////////

    private String currentFilename = "";
    /**
     * Filename waiting to be loaded once the running save reports back; the saver receiver starts
     * that load and empties this, and startLoad also empties it when it loads that same name.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock time of the latest status change, load or merge; hasChanged compares it with
     * lastSaveTime to decide whether the current map needs saving.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime only when the saver reports SAVED for the file being saved.
     * Example: a save starts at 1000, a status changes at 1500, and SAVED arrives at 2000;
     * lastSaveTime becomes 1000, which is below 1500, so the change still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Time the latest save was started in startSave; it becomes lastSaveTime only if that save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * URLs queued by download or reported as downloading; kept null instead of empty, since each
     * removal sets it to null once it empties and addQueued creates it again.
     */
    private Set<String> queuedUrls;
    /**
     * Number of download requests keeping the service in the foreground; raised in download and
     * lowered in downloadFinished, which clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Obtained in onCreate and used to repost the progress notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so each progress update only changes
     * text and progress on the same builder before building.
     */
    private NotificationCompat.Builder notificationBuilder;

    ////////////////////////////////////////////////////////////////////////////
    // CACHE
    ////////////////////////////////////////////////////////////////////////////

    private StatusListener listener;
    /**
     * Receives deletion results from the map that is current and turns them into DELETED or ERROR
     * broadcasts; selectFile and mergeAndDelete attach it to each map they make current.
     */
    private AudioCacheMap.CacheListener cacheListener =
            new AudioCacheMap.CacheListener() {
        @Override
        public final void onResult (String key, String path, final boolean success){
            // A failed deletion goes out as an error naming the key, with the path inside the
            // message text.
            if(success){
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Package-visible current map; selectFile and mergeAndDelete replace it and onDestroy sets it
     * to null, which is why the public methods check it for null before use.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    /**
     * Attached to the current map as its statusListener. Each state change stamps lastChangeTime,
     * so hasChanged sees it, then rebroadcasts the state and forwards it to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void setStatus(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key,status);
            // The extra listener is optional; when null the forward is skipped.
            if (listener != null) {
                listener.setStatus(key, status);
            }
        }
    };

    /// Static Cache
    private static Map<String, AudioCacheMap> cache2;
    /**
     * Stores or removes a map under a filename in the static table shared by all instances. A null
     * or empty filename is ignored and a null map removes the entry. The table is created on first
     * use as a ConcurrentHashMap, which accepts neither null keys nor null values, so both are
     * filtered out before put.
     */
    public static void putCache (String filename, AudioCacheMap map){
        if (filename != null && filename.length() > 0) {
            if (cache2 == null) {
                cache2 = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache2 != null) {
                if (map != null) {
                    cache2.put(filename, map);
                } else {
                    cache2.remove(filename);
                }
            }
        }
    }
    /**
     * Returns the map stored for a filename, or null when the name is null or empty, the table was
     * never created, or nothing is stored under that name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cache2 != null) {
            result = cache2.get(filename);
        }
        return result;
    }

    /**
     * Saves the current map under currentFilename only when hasChanged reports unsaved changes;
     * called when the last download finishes and when the service is destroyed.
     */
    private void saveCurrent(){
        if (hasChanged()){
            long now = System.currentTimeMillis();
            startSave(currentFilename, cache);
        }
    }

    /**
     * Records in the private preferences file that a cache filename has no stored file, under
     * notfound_ followed by the filename, so preload skips it later. apply writes in the
     * background without blocking the caller.
     */
    private static void markNotFound (Context context, String filename){
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
    /**
     * Starts the saver as a foreground service for one filename and map. A request for the name
     * already in savingFilename is dropped; a different name replaces savingFilename, so the saver
     * receiver only recognizes the result of the latest save started.
     */
    private void startSave (String saveFilename, AudioCacheMap saveMap){
        if (saveFilename != null && saveFilename.length() > 0 &&
                saveMap != null) {
            if (!saveFilename.equals(savingFilename)){
                Context context = this;
                Intent saverIntent = new Intent(context, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is placed in the static
                // table under that name first.
                putCache(saveFilename, saveMap);
                saverIntent.putExtra("com.soltevo.moha_lasquale.extra.FILENAME", saveFilename);
                savingFilename = saveFilename;
                // The start time, not the finish time, later becomes lastSaveTime, so changes made
                // while the save runs keep hasChanged true.
                saveStartTime = System.currentTimeMillis();
                // startForegroundService is needed because the saver may be started while this app
                // is in the background, where plain starts can be refused on newer Android.
                ContextCompat.startForegroundService(context, saverIntent);
            }
        }
    }
    /**
     * Makes the map stored for filename the current map and wires this service's listeners into
     * it. With no stored map, a new empty map is stored and preload asks the loader for the file.
     * With a stored map and mergeCurrent set, the previous current map's entries are merged into
     * it before it takes over. currentFilename changes only at the end, so preload still compares
     * against the old name and does not skip the new file as current.
     */
    private void selectFile (String filename, boolean mergeCurrent){
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // The constructor sets only the cache listener; the status listener is set on the next
            // line.
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            preload(filename);
        } else {
            map.cacheListener = cacheListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the stored map
            // already is the current one.
            if (mergeCurrent && cache != null &&  map != cache){
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * This is true when a status change or load happened after the start of the last completed save. Both times
     * come from System.currentTimeMillis, so a change and a save in the same millisecond compare
     * equal and count as unchanged.
     */
    private boolean hasChanged(){
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Handles a preload result: the map loaded from fromFilename absorbs the current map's
     * entries, becomes the current map and is stored under currentFilename. The loaded file is
     * then deleted, marked not found and dropped from the static table, so it is merged only once.
     * Returns false without changes when the name is empty, equals currentFilename, or no map is
     * stored under it.
     */
    private boolean mergeAndDelete (String fromFilename) {
        boolean result = false;
        if (fromFilename != null && fromFilename.length() > 0 &&
                !fromFilename.equals(currentFilename)) {
            AudioCacheMap oldMap = getCache(fromFilename);
            if (oldMap != null) {
                AudioCacheMap map = oldMap;
                if (map != null) {
                    map.cacheListener = cacheListener;
                    map.statusListener = statusListener;
                    if (map != cache && cache != null) {
                        map.mergeFrom(cache);
                    }
                    cache = map;
                    // Storing under currentFilename lets later saves and getCache for the current
                    // name find the merged map.
                    putCache(currentFilename, cache);
                }
                // Delete the stored cache file of the merged cache.
                File file = getFileStreamPath(fromFilename);
                String path = file.getAbsolutePath();
                if (file.exists()) {

                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                        }
                    });
                    task.execute(new String[]{path});
                }
                // Mark the file as not found and drop it from the static cache
                markNotFound(this, fromFilename);
                    if (fromFilename != null && fromFilename.length() > 0 &&
                            cache2 != null) {
                        cache2.remove(fromFilename);
                    }
                // Reported as a success even when the file did not exist on disk; only a missing
                // map in the table gives false.
                result = true;
            }
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////
    // SAVER
    ////////////////////////////////////////////////////////////////////////////

    private String savingFilename;
    /**
     * Created and registered in onCreate, unregistered and set to null in onDestroy; null means
     * not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR broadcasts. Each is acted on only when its
     * filename equals savingFilename, so results of a save that was replaced by a later one are
     * dropped. Each then clears savingFilename and starts a waiting load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.moha_lasquale.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFilename = intent.getStringExtra(
                        "com.soltevo.moha_lasquale.extra.FILENAME");
                if (saveFilename != null && saveFilename.equals(
                        savingFilename)) {

                    // Only SAVED moves lastSaveTime; a cancelled or failed save leaves hasChanged
                    // true so the next saveCurrent tries again.
                    lastSaveTime = saveStartTime;
                    // rebroadcast to subscribers
                    broadcastSave(saveFilename);
                    // clear saving filename
                    savingFilename = "";
                    // process pending filename
                    if (pendingFilename != null &&
                            pendingFilename.length() > 0) {
                        // startLoad empties pendingFilename itself only if it actually starts the
                        // load; the explicit clear also covers a load it refused because that file
                        // is already loading.
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.soltevo.moha_lasquale.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFilename = intent.getStringExtra(
                        "com.soltevo.moha_lasquale.extra.FILENAME");
                if (saveFilename != null && saveFilename.equals(
                        savingFilename)) {
                    // rebroadcast to subscribers
                    broadcastCancelled(saveFilename);
                    // clear saving filename
                    savingFilename = "";
                    // process pending filename
                    if (pendingFilename != null &&
                            pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.soltevo.moha_lasquale.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFilename = intent.getStringExtra(
                        "com.soltevo.moha_lasquale.extra.FILENAME");
                if (saveFilename != null && saveFilename.equals(
                        savingFilename)) {
                    // rebroadcast to subscribers
                    broadcastError();
                    // clear saving filename
                    savingFilename = "";
                    // process pending filename
                    if (pendingFilename != null &&
                            pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // LOADER
    ////////////////////////////////////////////////////////////////////////////

    private String loadingFilename;
    /**
     * Created and registered in onCreate, unregistered and set to null in onDestroy; null means
     * not registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts the loader for a filename unless the name is empty or that file is already loading;
     * loadingFilename holds the running load until the loader receiver clears it. This load
     * carries no MERGE_AND_DELETE extra, so its LOADED result is taken by the current-file branch
     * of the loader receiver.
     */
    final void startLoad(String loadFilename) {
        Context context = this;
        if (loadFilename != null && loadFilename.length() > 0 &&
                !loadFilename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.soltevo.moha_lasquale.extra.FILENAME", loadFilename);
            loadingFilename = loadFilename;
            context.startService(loaderIntent);
            if (loadFilename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Handles loader broadcasts for two kinds of load: preloads, which carry MERGE_AND_DELETE, and
     * plain loads started by startLoad. Preload results are merged through mergeAndDelete or
     * recorded as not found and never raise an error; plain-load results are matched against
     * currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
            @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFilename = intent.getStringExtra(
                        "com.soltevo.moha_lasquale.extra.FILENAME");
                if (loadFilename != null && loadFilename.length() > 0) {
                    // MERGE_AND_DELETE defaults to false, so loads started by startLoad take the
                    // plain path.
                    boolean merge = intent.getBooleanExtra("com.soltevo.moha_lasquale.extra.MERGE_AND_DELETE",false);
                    // A preloaded map for another file is merged into the current cache; the
                    // change stamp makes hasChanged true so the merged content is later saved
                    // under the current name.
                    if (merge && !loadFilename.equals(currentFilename)) {
                        boolean success = mergeAndDelete(loadFilename);
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadFilename);
                        }
                    } else if (loadFilename.equals(currentFilename)) {
                        // Merge loaded cache into current cache
                        selectFile(loadFilename, true);
                        if (loadFilename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Stamping the change makes hasChanged true, so the merged result is
                        // written back by the next save.
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast
                        broadcastLoaded(loadFilename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFilename = intent.getStringExtra(
                        "com.soltevo.moha_lasquale.extra.FILENAME");
                if (loadFilename != null &&
                        loadFilename.equals(loadingFilename)) {
                    broadcastCancelled(loadFilename);
                    loadingFilename = "";
                }
            } else if ("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadFilename = intent.getStringExtra(
                        "com.soltevo.moha_lasquale.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.soltevo.moha_lasquale.extra.MERGE_AND_DELETE",false);
                // A missing preload file is only recorded, so preload will not request it again;
                // no error is broadcast.
                if (merge){
                    markNotFound(AudioCacheService.this,loadFilename);
                } else {
                    if (loadFilename != null &&
                            loadFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFilename = intent.getStringExtra(
                        "com.soltevo.moha_lasquale.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.soltevo.moha_lasquale.extra.MERGE_AND_DELETE",false);
                // Preload errors are dropped; only the plain load being tracked reports an error
                // and frees loadingFilename.
                if (!merge){
                    if (loadFilename != null &&
                            loadFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Follows FileDownloader broadcasts. A broadcast applies to the current map when its download
     * was started for currentFilename or the URL already has an entry in the current map. A
     * DOWNLOADED result for another cache file is also forwarded to AudioCacheUpdater. CANCELLED
     * and ERROR end a matching download through done, while DOWNLOADED calls downloadFinished
     * itself.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean done = false;
            String notificationContent = "";
            // check whether the download belongs to the current cache map
            String sourceCacheFilename = intent.getStringExtra(
                    "com.soltevo.moha_lasquale.extra.AUDIO_CACHE_FILENAME");
            // After a file switch, downloads started for the old filename no longer count as
            // current and are matched only by entry.
            boolean sourceTheCurrentMap =
                    sourceCacheFilename != null && sourceCacheFilename.equals(currentFilename);

            // A download reported as running is added to the queued set even if another instance
            // requested it, so isQueued stays true until it ends.
            if ("com.soltevo.moha_lasquale.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FROM_URI");
                if (url != null && url.length() > 0  &&
                        ( sourceTheCurrentMap || cache.hasEntry(url))) {
                    String path = intent.getStringExtra("com.soltevo.moha_lasquale.extra.TO_PATH");
                    cache.setStatus(url, CacheState.DOWNLOADING);
                    addQueued(url);
                    broadcastDownloading(url, path);
                }
            }
            // This chain restarts with if rather than else if; an intent has one action, so still
            // only one branch runs.
            if ("com.soltevo.moha_lasquale.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (sourceTheCurrentMap || cache.hasEntry(url)) {
                        String path = intent.getStringExtra("com.soltevo.moha_lasquale.extra.TO_PATH");
                        cache.markDownloaded(url, true);
                        cache.setStatus(url, CacheState.DOWNLOADED);
                        // if set, start autoplay
                        boolean autoplay =
                                intent.getBooleanExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent travels inside the downloader's intent; a
                        // PendingIntent that was cancelled meanwhile is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent)
                                    intent.getParcelableExtra(
                                            "com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // decide before removing it from the queue
                        boolean finished = sourceTheCurrentMap || isQueued(url);
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        String key = url;
                        broadcastDownloaded(key,path);
                        if (finished) {
                            downloadFinished();
                        }
                    }
                    // Add it to another cache
                    if (!sourceTheCurrentMap){
                        String path = intent.getStringExtra("com.soltevo.moha_lasquale.extra.TO_PATH");
                        // The updater needs the other cache's filename, the URL as key and the
                        // downloaded path; if any is missing nothing is forwarded. When the URL
                        // also has an entry in the current map, both the current map and the other
                        // cache are updated.
                        if (sourceCacheFilename != null && !sourceCacheFilename.isEmpty() &&
                                url != null && !url.isEmpty() && path != null &&
                                !path.isEmpty()) {
                            Intent intent2 = new Intent(
                                    "com.soltevo.moha_lasquale.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null){
                                // All of the downloader's extras are copied first, then the three
                                // keys the updater reads are set explicitly.
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.soltevo.moha_lasquale.extra.AUDIO_CACHE_FILENAME", sourceCacheFilename);
                            intent2.putExtra("com.soltevo.moha_lasquale.extra.KEY", url);
                            intent2.putExtra("com.soltevo.moha_lasquale.extra.PATH", path);
                            // Started as a foreground service, like the saver, so the start is
                            // allowed while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("com.soltevo.moha_lasquale.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        ( sourceTheCurrentMap || cache.hasEntry(url))) {
                    long progressBytes = intent.getLongExtra(
                            "com.soltevo.moha_lasquale.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra(
                            "com.soltevo.moha_lasquale.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.soltevo.moha_lasquale.extra.TO_PATH");
                    if (path != null) {
                        notificationContent = path;
                        // Only the last path segment is shown: the part after the last slash, or
                        // after the last backslash when there is no slash. Example: a path ending
                        // in /audio/track.mp3 shows track.mp3.
                        int i = notificationContent.lastIndexOf('/');
                        if (i < 0) {
                            i = notificationContent.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            notificationContent = notificationContent.
                                    substring(i + 1);
                        }
                    }
                    // Stops the spinning indeterminate progress indicator
                    Notification notification = getNotificationBuilder().
                            setContentText(notificationContent).
                            setProgress((int) totalBytes,
                                    (int) progressBytes, false).build();
                    // Posting under the same id used by startForeground replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            } else if ("com.soltevo.moha_lasquale.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get intent information
                String url = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        ( sourceTheCurrentMap || cache.hasEntry(url))) {
                    // The state is set for any matching URL, but only downloads of the current
                    // file or URLs queued here end a download.
                    cache.setStatus(url, CacheState.CANCELLED);
                    if (sourceTheCurrentMap || isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        done = true;
                    }
                }
            } else if ("com.soltevo.moha_lasquale.FileDownloader.broadcast.ERROR".equals(action)){
                    String url = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FROM_URI");
                    // Matched by the same rule as the other branches: current file or an existing
                    // entry in the current map.
                    if (url != null && url.length() > 0 &&
                        (sourceTheCurrentMap || cache.hasEntry(url))) {
                        cache.setStatus(url, CacheState.ERROR);
                        String message = intent.getStringExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.soltevo.moha_lasquale.extra.FILE", url);
                            // The downloader's message goes out with the URL, as broadcastError
                            // does; without one a generic error is broadcast.
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // As with CANCELLED, only downloads of the current file or queued URLs
                        // lower activeDownloads.
                        if (sourceTheCurrentMap || isQueued(url)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            done = true;
                        }
                    }
            }
            // done is set only by CANCELLED and ERROR; DOWNLOADED has already called
            // downloadFinished when it applied.
            if (done) {
                downloadFinished();
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into another cache file.
     * SAVED is rebroadcast as DOWNLOADED for any non-empty key and fires the autoplay
     * PendingIntent when the extras ask for it. Only keys still in queuedUrls end a download
     * through downloadFinished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean done = false;
            if ("com.soltevo.moha_lasquale.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.soltevo.moha_lasquale.extra.KEY");
                if (key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra("com.soltevo.moha_lasquale.extra.PATH");
                    // if set, start autoplay
                    boolean autoplay =
                            intent.getBooleanExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent)
                                intent.getParcelableExtra(
                                        "com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // done is the opposite of updateStatus, so only keys still queued lower
                    // activeDownloads. Example: a URL queued here whose download belongs to
                    // another file and has no entry in the current map stays queued after
                    // DOWNLOADED, so this SAVED removes it and ends the download.
                    boolean updateStatus = !isQueued(key);
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    done = !updateStatus;
                }
            } else if ("com.soltevo.moha_lasquale.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get intent information
                String key = intent.getStringExtra("com.soltevo.moha_lasquale.extra.KEY");
                // Cancelled or failed updates end only queued keys and send no broadcast.
                if (key != null && key.length() > 0 && isQueued(key)) {
                     if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    done = true;
                }
            } else if ("com.soltevo.moha_lasquale.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.soltevo.moha_lasquale.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                    done = true;
                }
            }
            if (done) {
                downloadFinished();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // UPDATER
    ////////////////////////////////////////////////////////////////////////////

    private AudioCacheUpdaterReceiver updaterReceiver;

    ////////////////////////////////////////////////////////////////////////////
    // FILE DOWNLOADER
    ////////////////////////////////////////////////////////////////////////////

    private FileDownloaderReceiver downloaderReceiver;

    ////////////////////////////////////////////////////////////////////////////
    // BROADCAST MANAGER
    ////////////////////////////////////////////////////////////////////////////

    LocalBroadcastManager broadcastManager;

    ////////////////////////////////////////////////////////////////////////////
    // SERVICE
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.
                getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Set up app-specific notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to NotificationCompat.Builder in
            // getNotificationBuilder; on Android 8 and later a notification on an unknown channel
            // is not shown.
            String id = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    id, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden from the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already creates a map; it is replaced here only if null or the
        // shared EMPTY map, and the status listener, which the initializer does not set, is wired
        // in.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = statusListener;

        // set up broadcast listener
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soltevo.moha_lasquale.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.soltevo.moha_lasquale.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.soltevo.moha_lasquale.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.soltevo.moha_lasquale.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.soltevo.moha_lasquale.FileDownloader.broadcast.ERROR");
            // An intent matches only if all its categories are in the filter; the broadcasts sent
            // here carry CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.soltevo.moha_lasquale.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.soltevo.moha_lasquale.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                // Starting empty means the first startSave for any non-empty name is not taken as
                // a repeat.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                // Starting empty means the first startLoad for any non-empty name is not taken as
                // a repeat.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.moha_lasquale.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.soltevo.moha_lasquale.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.soltevo.moha_lasquale.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Dispatches actions sent with startService. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when no filename extra is given, and SAVE_CACHE with ONLY_IF_CHANGED skips
     * the save unless hasChanged. DOWNLOAD and DELETE hand the URL to download and deleteDownload.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed with no
     * pending start requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.soltevo.moha_lasquale.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FILENAME");
            if ((filename == null || filename.length()==0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.soltevo.moha_lasquale.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if ("com.soltevo.moha_lasquale.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FILENAME");
            if ((filename == null || filename.length()==0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoad ignores an empty name, so with neither an extra nor a current file nothing
            // is loaded.
            startLoad(filename);
        } else if ("com.soltevo.moha_lasquale.AudioCache.action.SET_ITEM".equals(action)) {
            // nothing to do
        } else if ("com.soltevo.moha_lasquale.AudioCache.action.DOWNLOAD".equals(action)) {
            String url = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.soltevo.moha_lasquale.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent)
                    intent.getParcelableExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if ("com.soltevo.moha_lasquale.AudioCache.action.DELETE".equals(action)) {
            String url = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FROM_URI");
            deleteDownload(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // remove broadcast listener
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Receivers are unregistered before the final save below, so this instance never sees that
        // save's result.
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFilename lets the final save start even if an earlier save of the
            // same file never reported back.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save changes
          saveCurrent();
        // be sure to nullify cache listener
        if (cache != null) {
            // Listeners are detached after the final save is started, so maps still held in the
            // static table no longer call back into the destroyed service.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        // nullify
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    ////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////////////////////////////////

    private NotificationCompat.Builder getNotificationBuilder() {
        // Creates the shared builder once on the channel from onCreate; ongoing, alert-once and
        // without a time, so repeated progress updates replace it silently.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory("service").
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves without any change check; that check lives in saveCurrent and in onStartCommand's
     * ONLY_IF_CHANGED handling.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

     /**
      * Adding a URL already present has no effect, so one added by both download and the
      * DOWNLOADING broadcast is stored once.
      */
     private void addQueued(String url) {
        if (queuedUrls == null) {
            queuedUrls = new android.support.v4.util.ArraySet<String>();
        }
        queuedUrls.add(url);
    }

    // A download ended; once none are left, save and leave the foreground.
    private void downloadFinished() {
        activeDownloads--;
        // Clamping to zero absorbs finish calls beyond the started downloads. Example: with a
        // count of 1, two finishes give 0 and then -1, which is reset to 0, and each time the save
        // check runs and the foreground is dropped.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            // Passing true also removes the progress notification.
            stopForeground(true);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // INTERNAL METHODS
    ////////////////////////////////////////////////////////////////////////////

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Send intent
        Intent intent = new Intent();
        // Subscribers get the URL and local path under the same extra names the downloader uses.
        intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", fromUri);
        intent.putExtra("com.soltevo.moha_lasquale.extra.TO_PATH", toPath);
        // Sent through LocalBroadcastManager, so only receivers registered in this process see it;
        // the other broadcasts below go the same way.
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted (String fromUri, String toPath){
        // Send intent
        Intent intent = new Intent();
        // Sent both by the maps' deletion callback and by deleteDownload's delete task.
        intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", fromUri);
        intent.putExtra("com.soltevo.moha_lasquale.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        // Send intent
        Intent intent = new Intent();
        intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", fromUri);
        intent.putExtra("com.soltevo.moha_lasquale.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying both a message and the key it concerns.
     */
    final void broadcastError(String uri, String message ){
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.moha_lasquale.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.soltevo.moha_lasquale.extra.FILE", uri );
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra and no message; used for saver, loader and
     * message-less download failures.
     */
    final void broadcastError() {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.moha_lasquale.extra.FILE", "" );
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastStatus(String uri, CacheState state) {
        // send broadcast
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so receivers compare the extra with CacheState
        // names.
        intent.putExtra("com.soltevo.moha_lasquale.extra.STATUS", state.name());
        intent.putExtra("com.soltevo.moha_lasquale.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSave(String fileName) {
        // Send intent
        Intent intent = new Intent();
        intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.moha_lasquale.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Send intent
        Intent intent = new Intent();
        // The same action covers saver and loader cancellations; subscribers tell them apart only
        // by filename.
        intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.moha_lasquale.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Send intent
        Intent intent = new Intent();
        intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.moha_lasquale.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null set, meaning nothing is queued, or a null URL gives false.
     */
    final boolean isQueued(String url) {
        return queuedUrls != null && url != null &&
                queuedUrls.contains(url);
    }

    ////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public final void setStatus(String key, CacheState status) {
        // Calls made through CacheBinding go to the current map, whose statusListener then stamps
        // and rebroadcasts the change; with no map the call does nothing.
        if (cache != null) {
            cache.setStatus(key,status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key,progress);
        }
    }

    public final void markDownloaded(String key, boolean isDownloaded)
    {
        if (cache != null) {
            cache.markDownloaded(key, isDownloaded);
        }
    }
    /**
     * Queues a download of key with no overwrite and no autoplay, returning download's result.
     */
    public final boolean cacheMap(String key){
        return download(key, false, false, null);
    }

    /**
     * Downloads the file from the supplied URL
     * <p>
     * Does nothing if the URL is already queued for download.
     *
     * @param url URL of file to download
     * @param overwrite If true, will overwrite an existing file
     * @param autoplay If true, will begin playback automatically on completion
     * @param autoplayIntent intent sent to begin playback, may be null
     * @return true if the file is queued, already cached or the download
     *         was started, false otherwise
     */
    public final boolean download(
            String url, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        // initialize return value
        boolean result = false;
        // exit if currently queued
        if (isQueued(url)) return true;
        // The counter rises and the service goes foreground before the URL, map, cache or network
        // are checked; the calls that then return false or find the file already cached end that
        // again through downloadFinished.
        Notification notification =
                getNotificationBuilder().setContentText("").build();
        // start as foreground service.
        activeDownloads++;
        // Each call reuses the same notification id, so one notification stands for all active
        // downloads.
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && url != null && url.length() > 0) {
            String key = url;
            // Don't re-download if already downloaded
            if (!overwrite && cache.isCached(key)) {

                // A cached entry counts only while its file still exists; a missing file falls
                // through to a fresh download.
                String path = cache.getPath(key);
                if ((new File(path)).exists()) {

                    // Subscribers get the existing path under ALREADY_IN_CACHE, and
                    // downloadFinished undoes this request's increment before returning true.
                    cache.setStatus(url, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.soltevo.moha_lasquale.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", url);
                    intent.putExtra("com.soltevo.moha_lasquale.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    downloadFinished();
                    return true;
                }
            }
            // Without a connection nothing is queued and result stays false, so the increment is
            // undone at the end.
            if (NetworkChecker.isConnected()) {
                cache.setStatus(key,CacheState.QUEUED);
                // Set up folder to save to
                File audioFolder = new File(cache.getDirectory());
                // mkdirs returns false when the folder already exists; its result is not checked.
                audioFolder.mkdirs();
                // Set path
                String path = cache.createPath(key);
                // The path is recorded in the map before the downloader starts, so getPath and the
                // later broadcasts agree on where the file goes.
                cache.setPath(key, path);
                // Start new file downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", url);
                intent.putExtra("com.soltevo.moha_lasquale.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.soltevo.moha_lasquale.extra.ACCEPT_HEADER", "audio/*");

                    // set parameters for auto download
                intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY", autoplay);
                // The current filename travels with the request so the receiver can tell later
                // whether the result belongs to the current map or must go to AudioCacheUpdater.
                intent.putExtra("com.soltevo.moha_lasquale.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.soltevo.moha_lasquale.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.soltevo.moha_lasquale.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                intent.putExtra("com.soltevo.moha_lasquale.extra.OVERWRITE", false);
                // Get list of unacceptable MIME types
                ArrayList<String> unacceptableTypes =
                        new ArrayList<String>();
                // Handed to the downloader as the list of MIME types it should not accept; only
                // text/html is listed.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.soltevo.moha_lasquale.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Start the downloader
                startService(intent);
                // add url to list of queued urls
                addQueued(url);
                // set return value to true
                result = true;
            }
        }
        if (!result) downloadFinished();
        return result;
    }

    /**
     * Asks the loader to read another cache file for merging into the current cache, unless it is
     * the current file or the preferences mark it as not found. MERGE_AND_DELETE routes the
     * loader's result to mergeAndDelete, which deletes the file afterwards. An empty name does
     * nothing.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
                // Skip files already marked as not found.
            SharedPreferences prefs = null;
            boolean markedNotFound=false;
            if (filename.length() > 0) {
                prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Don't preload current
            if (!markedNotFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.soltevo.moha_lasquale.extra.FILENAME", filename);
                loaderIntent.putExtra("com.soltevo.moha_lasquale.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }

        }
    }
    /**
     * Switches the current cache to filename. The first selection, when no filename was set yet,
     * merges what was cached so far into that file's map; later switches save the old file first
     * and select without merging. The same name or an empty name does nothing, and with no current
     * map the file is selected directly. Example: with currentFilename empty, setCurrentFile of a
     * name calls selectFile with mergeCurrent true and returns.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // if filename is the same, do nothing
                if (filename.equals(currentFilename)) return;
                // if no filename has been selected yet, merge the current cache
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }
                // a filename has been selected, save cache
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            selectFile(filename, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The request goes to the downloader with
     * the URL, a timestamp and the current filename; the CANCELLED broadcast that follows updates
     * state and queue.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheState status = cache.getStatus(key);
            if (status == CacheState.QUEUED ||
                    status == CacheState.DOWNLOADING) {
                // Cancel download progress
                Intent cancelIntent = new Intent(
                        "com.soltevo.moha_lasquale.FileDownloader.action.CANCEL",
                        null, getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.soltevo.moha_lasquale.extra.FROM_URI", key);
                cancelIntent.putExtra("com.soltevo.moha_lasquale.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra("com.soltevo.moha_lasquale.extra.AUDIO_CACHE_FILENAME",currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes a downloaded file, then marks its entry not downloaded and READY. Returns true for a
     * cached key with a path, whether the delete runs in the background or the file was already
     * gone, and also for an empty path, which changes nothing. Returns false with no map, an empty
     * key, no connection or an uncached key.
     */
    public final boolean deleteDownload(String key) {
        // initialize return value
        boolean result = false;
        // Delete file if it has been downloaded
        if (cache != null &&key != null && key.length() > 0 &&
                NetworkChecker.isConnected() && cache.isCached(key)) {
            final String path = cache.getPath(key);

            if (path != null && path.length() > 0) {
                final String filename = key;
                if ((new File(path)).exists()) {
                    // The callback runs after the task ends and checks cache for null, since the
                    // service may be destroyed by then.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // mark as not downloaded
                                if (cache != null) {
                                    cache.markDownloaded(filename,false);
                                    cache.setStatus(filename,
                                            CacheState.READY);
                                }
                                // broadcast message
                                broadcastDeleted(filename,path);
                            } else {
                                broadcastError(filename,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    });
                    task.execute(new String[]{path});
                    return true;
                } else {
                    // mark as not downloaded if the file doesn't exist
                    cache.markDownloaded(filename,false);
                    cache.setStatus(filename,
                            CacheState.READY);
                }
            }
            // update return value
            result = true;
        }
        return result;
    }
    /**
     * With no current map, getItem falls back to CacheItem.empty() and the getters below to false
     * or an empty path.
     */
    public final CacheItem getItem (String key) {
        return cache != null ?
                cache.getItem(key) : CacheItem.empty();
    }
    public final boolean hasEntry(String key){
        return cache != null ?
                cache.hasEntry(key) : false;
    }
    public final boolean isCached(String key){
        return cache != null ?
                cache.isCached(key) : false;
    }
    public final String getPath(String key){
        return cache != null ?
                cache.getPath(key) : "";
    }
}
