package com.soltevo.moha_lasquale;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME (in the app's private files) into a map and stores the map with
 * AudioCacheService.putCache before it broadcasts LOADED; a missing file gives FILE_NOT_FOUND and
 * a bad one ERROR. Every broadcast carries the request's extras back, FILENAME and
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.soltevo.moha_lasquale.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.soltevo.moha_lasquale.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
