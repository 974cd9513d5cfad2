package com.soltevo.moha_lasquale;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * AudioCacheService holds under that name, else the file, else a new map) and saves that file.
 * Then it broadcasts SAVED, or ERROR when reading or writing fails, with the request's extras:
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this,
                "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.soltevo.moha_lasquale.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.soltevo.moha_lasquale.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.soltevo.moha_lasquale.extra.PATH"));
            map.markDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.soltevo.moha_lasquale.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
