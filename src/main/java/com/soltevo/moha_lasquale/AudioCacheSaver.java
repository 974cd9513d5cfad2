package com.soltevo.moha_lasquale;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache holds under FILENAME to that file in the app's
 * private files, then broadcasts SAVED, or ERROR when writing fails, or CANCELLED when no map is
 * held under the name. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this,
                "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.soltevo.moha_lasquale.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
